package com.velvenia.classic;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

// Wraps raw AAC frames taken from an ADTS stream in a single-track M4A (MP4) container.
final class M4a {

    private M4a() {}

    // Size in bytes that every frame is padded to in the output; also the number of
    // samples per AAC frame, used as the stts sample duration.
    static final int SLOT = 1024;

    // Scans data for ADTS frames. Each entry is {offset, frameLength, headerLength}.
    // Scanning stops at the first frame that is too short or runs past the end of data.
    static ArrayList frames(byte[] data) {
        ArrayList frames = new ArrayList();
        int pos = 0;
        // A header needs 7 bytes, so a tail shorter than that is never examined.
        for (; pos + 7 <= data.length; ) {
            // Resync one byte at a time until the 12-bit 0xFFF sync word.
            if ((data[pos] & 0xFF) != 0xFF || (data[pos + 1] & 0xF0) != 0xF0) {
                pos += 1;
                continue;
            }
            // 13-bit aac_frame_length: low 2 bits of byte 3, all of byte 4, bits 7-5 of byte 5.
            // ADTS header is 7 bytes with no CRC, 9 bytes when an error-check word follows.
            int len = ((data[pos + 3] & 0x03) << 11)
                    | ((data[pos + 4] & 0xFF) << 3)
                    | ((data[pos + 5] & 0xE0) >> 5);
            int hdr = (data[pos + 1] & 0x01) == 1 ? 7 : 9;
            // len >= hdr >= 7 also guarantees that pos advances, so a zero length field can't
            // stall the loop. A truncated last frame ends the scan and is not listed.
            if (len < hdr || pos + len > data.length) break;
            frames.add(new int[] {pos, len, hdr});
            pos += len;
        }
        return frames;
    }

    // Copies the raw payload of frames [f0,f1) into SLOT-byte slots, one per frame.
    // Payloads longer than SLOT leave their slot zeroed. With stuffing set, a frame that
    // stuff() can rewrite is padded with data stream elements instead of trailing zeros.
    static byte[] pad(byte[] data, ArrayList frames, int f0, int f1, boolean stuffing) {
        // The buffer is zero-filled, which stuff() relies on: put() only sets bits.
        byte[] out = new byte[(f1 - f0) * SLOT];
        for (int n = f0; n < f1; ++n) {
            int[] f = (int[]) frames.get(n);
            int rawLen = f[1] - f[2];
            // The slot index is relative to f0. For example, f0=2 and n=3 give o=1024.
            int o = (n - f0) * SLOT;
            // Frames stuff() declines are copied as they are.
            if (rawLen > SLOT || stuffing
                    && stuff(data, f[0] + f[2], rawLen, out, o)) continue;
            System.arraycopy(data, f[0] + f[2], out, o, rawLen);
        }
        return out;
    }

    // Stream parameters {audioObjectType, samplingFrequencyIndex, channelConfiguration}
    // read from the ADTS header of the first frame; a channel configuration of 0 is
    // reported as stereo (2).
    static int[] params(byte[] data, ArrayList frames) {
        // frames must hold at least one entry, or get(0) throws.
        int f = ((int[]) frames.get(0))[0];
        // channel_configuration spans the last bit of byte 2 and the top two bits of byte 3. The
        // masks drop the sign extension of the byte shifts.
        int ch = (((data[f + 2] & 0x01) << 2) | ((data[f + 3] >> 6) & 0x03));
        // ADTS stores the profile as audioObjectType minus 1, so profile 1 gives object type 2
        // (AAC LC).
        return new int[] {((data[f + 2] >> 6) & 0x03) + 1, (data[f + 2] >> 2) & 0x0F, ch != 0 ? ch : 2};
    }

    private static final int[] RATES = {
        96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350
    };

    // MPEG-4 sampling frequency table; an invalid index falls back to 44.1 kHz.
    static int rate(int sfIndex) {
        return sfIndex >= 0 && sfIndex < RATES.length ? RATES[sfIndex] : 44100;
    }

    // Returns the data starting at the n-th ADTS frame.
    static byte[] slice(byte[] data, ArrayList frames, int n) {
        // Everything from the frame start to the end of data is kept, including bytes after the
        // last complete frame.
        int f = ((int[]) frames.get(n))[0];
        byte[] out = new byte[data.length - f];
        System.arraycopy(data, f, out, 0, out.length);
        return out;
    }

    // Rewrites a raw_data_block so that it fills its SLOT-byte slot exactly: the trailing
    // ID_END is replaced by data stream elements of zero padding and a new ID_END.
    // Returns false when the block doesn't end in ID_END or the padding can't be encoded;
    // the caller then copies the frame unchanged.
    private static boolean stuff(byte[] d, int off, int rawLen, byte[] out, int outPos) {
        // Trailing zero bytes are skipped to find the last set bit.
        int fe = rawLen - 1;
        while (fe >= 0 && d[off + fe] == 0) fe -= 1;
        if (fe < 0) return false;
        // ts is the MSB-first bit index of the last 1 bit, taken as the end of ID_END. For
        // example, fe=10 with last byte 0xE0 gives 80 + 7 - 5 = 82, so a0 = 80.
        int ts = fe * 8 + 7 - Integer.numberOfTrailingZeros(d[fe + off] & 0xFF);
        int a0 = ts - 2;    // first bit of the 3-bit ID_END element: [a0, a0+3)
        if (a0 < 0) return false;
        // ID_END is 0b111, so any 0 among these bits means the block ends with something else.
        for (int j = 0; j < 3; ++j)
            if (((d[(a0 + j >> 3) + off] >> (7 - (a0 + j & 7))) & 1) == 0) return false;
        // These are the bits from ID_END's start to the slot end, less 3 for the new ID_END,
        // rounded down to whole bytes; outPos cancels out. For example, a0=80 gives (8192 - 83) /
        // 8 * 8 = 8104, and the slot ends in 5 zero bits.
        int budget = ((outPos + SLOT) * 8 - (outPos * 8 + a0) - 3) / 8 * 8;
        // budget is a multiple of 8, so only a budget of 8 lands here. A budget of 0 writes ID_END
        // in place with no DSE.
        if (budget != 0 && budget < 16) return false;   // too short for an element header
        // Whole bytes before the byte holding a0 are copied directly, and the bits of that byte up
        // to a0 are copied one by one.
        System.arraycopy(d, off, out, outPos, a0 >> 3);
        int[] opb = {outPos * 8 + (a0 >> 3 << 3)};
        for (int i = a0 >> 3 << 3; i < a0; ++i)
            M4a.put(out, opb, (d[(i >> 3) + off] >> (7 - (i & 7))) & 1, 1);
        // One DSE holds at most 255 data bytes (16 + 255*8 = 2056 bits), so chunks take 2048. A
        // remainder below 16 couldn't hold a header, so b = 2056 splits as 2040 + 16.
        for (int b = budget; b > 0;) {
            int chunk = b > 2048 ? (b - 2048 < 16 ? b - 16 : 2048) : b;
            // This is the data byte count. For example, chunk 2048 gives 254 and chunk 16 gives 0.
            int fil = (chunk - 16) / 8;
            M4a.put(out, opb, 4, 3);            // ID_DSE
            M4a.put(out, opb, 0, 4);            // element_instance_tag
            M4a.put(out, opb, 0, 1);            // data_byte_align_flag
            M4a.put(out, opb, fil, 8);          // count of zero data bytes
            // The data bytes are the slot's existing zeros. With data_byte_align_flag 0, no
            // alignment bits precede them.
            opb[0] += fil * 8;
            b -= chunk;
        }
        M4a.put(out, opb, 7, 3);                // ID_END
        return true;
    }

    /**
     * Writes the low n bits of bit, MSB first, at bit cursor pos[0] and advances it. It only sets
     * bits, so the target range must already be zero.
     */
    private static void put(byte[] b, int[] pos, int bit, int n) {
        for (int i = n - 1; i >= 0; --i) {
            if ((bit >> i & 1) != 0) b[pos[0] >> 3] |= (byte) (0x80 >> (pos[0] & 7));
            pos[0] += 1;
        }
    }

    private static void writeUint32(ByteArrayOutputStream os, int v) { writeBytes(os, toBigEndian32(v)); }

    private static byte[] toBigEndian32(int v) {
        return new byte[] {(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v};
    }

    /**
     * ByteArrayOutputStream.write keeps only the low 8 bits, so v is written big-endian in two
     * bytes.
     */
    private static void writeUint16(ByteArrayOutputStream os, int v) { os.write(v >> 8); os.write(v); }

    private static void writeBytes(ByteArrayOutputStream os, byte[] b) { os.write(b, 0, b.length); }

    private static byte[] concat(byte[]... parts) {
        int len = 0;
        for (int i = 0; i < parts.length; ++i) len += parts[i].length;
        byte[] out = new byte[len];
        int o = 0;
        for (int i = 0; i < parts.length; ++i) {
            System.arraycopy(parts[i], 0, out, o, parts[i].length);
            o += parts[i].length;
        }
        return out;
    }

    private static byte[] box(String type, byte[] payload) {
        // The size counts the 8-byte header. Only the first 4 characters of type are used, and a
        // shorter type throws.
        byte[] out = new byte[payload.length + 8];
        System.arraycopy(toBigEndian32(out.length), 0, out, 0, 4);
        for (int i = 0; i < 4; ++i) out[4 + i] = (byte) type.charAt(i);
        System.arraycopy(payload, 0, out, 8, payload.length);
        return out;
    }

    // ESDS: ES_Descriptor(ES_ID 1) > DecoderConfigDescriptor(objectType 0x40 = MPEG-4 Audio,
    // streamType audio) > DecoderSpecificInfo(AudioSpecificConfig), then SLConfigDescriptor.
    private static byte[] esds(int audioObjectType, int sfIndex, int channelConfig) {
        // AudioSpecificConfig packs a 5-bit object type, a 4-bit frequency index and a 4-bit
        // channel configuration, then three zero flag bits. For example, 2, 4, 2 gives 0x1210.
        int asc = audioObjectType << 11 | sfIndex << 7 | channelConfig << 3;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        writeUint32(body, 0);
        // This is the ES_Descriptor tag. Its length byte is overwritten below.
        body.write(0x03); body.write(0x17);
        body.write(0x00); body.write(0x01); body.write(0x00);
        // DecoderConfigDescriptor is 17 bytes: object type, stream type byte 0x15, then a zero
        // buffer size, max bitrate and average bitrate.
        body.write(0x04); body.write(0x11); body.write(0x40); body.write(0x15);
        body.write(0x00); body.write(0x00); body.write(0x00);
        writeUint32(body, 0);
        writeUint32(body, 0);
        body.write(0x05); body.write(0x02); body.write(asc >> 8); body.write(asc);
        body.write(0x06); body.write(0x01); body.write(0x02);
        byte[] bodyBytes = body.toByteArray();
        // ES_Descriptor length is everything after its tag and length byte: 31 - 6 = 25. One-byte
        // lengths suffice because every descriptor here stays below 128.
        bodyBytes[5] = (byte) (bodyBytes.length - 6);
        return box("esds", bodyBytes);
    }

    // Builds the M4A header up to and including the mdat box header. mdatOff is the chunk
    // offset written to stco; when non-zero it must equal the length of the header.
    private static byte[] layout(int audioObjectType, int sfIndex, int channelConfig,
                                 int frames, int mdatOff, long payloadBytes) {
        int rate = rate(sfIndex);
        ByteArrayOutputStream sizesBody = new ByteArrayOutputStream();
        writeUint32(sizesBody, 0);
        // With a non-zero sample_size, no per-sample size table follows.
        writeUint32(sizesBody, SLOT);   // every sample is SLOT bytes
        writeUint32(sizesBody, frames);

        ByteArrayOutputStream mp4a = new ByteArrayOutputStream();
        writeBytes(mp4a, new byte[6]);
        // data_reference_index 1 points at the single dref entry.
        writeUint16(mp4a, 1);
        writeBytes(mp4a, new byte[8]);
        writeUint16(mp4a, channelConfig);
        writeUint16(mp4a, 16);
        writeUint16(mp4a, 0);
        writeUint16(mp4a, 0);
        writeUint32(mp4a, rate << 16);
        writeBytes(mp4a, esds(audioObjectType, sfIndex, channelConfig));

        // stsc puts every frame in one chunk, so stco carries one offset: the first payload byte
        // after the mdat header.
        byte[] stbl = box("stbl", concat(
                box("stsd", concat(toBigEndian32(0), toBigEndian32(1), box("mp4a", mp4a.toByteArray()))),
                box("stts", concat(toBigEndian32(0), toBigEndian32(1),
                                   toBigEndian32(frames), toBigEndian32(SLOT))),
                box("stsc", concat(toBigEndian32(0), toBigEndian32(1),
                                   toBigEndian32(1), toBigEndian32(frames), toBigEndian32(1))),
                box("stsz", sizesBody.toByteArray()),
                box("stco", concat(toBigEndian32(0), toBigEndian32(1), toBigEndian32(mdatOff)))));
        byte[] minf = box("minf", concat(box("smhd", new byte[8]),
                box("dinf", box("dref", concat(toBigEndian32(0), toBigEndian32(1),
                                               box("url ", toBigEndian32(1))))), stbl));
        // Media time counts samples at timescale rate, and movie time counts milliseconds. For
        // example, 430 frames at 44100 Hz give 440320 samples and 9984 ms.
        long mediaDuration = (long) frames * SLOT;
        int movieTimescale = 1000;
        int movieDuration = (int) (mediaDuration * movieTimescale / rate);
        // tkhd flags 7 mark the track enabled, in movie and in preview. Track ID 1 goes with
        // next_track_ID 2 in mvhd.
        byte[] trak = box("trak", concat(
                box("tkhd", concat(toBigEndian32(0x00000007), toBigEndian32(0), toBigEndian32(0),
                                   toBigEndian32(1), toBigEndian32(0), toBigEndian32(movieDuration),
                                   new byte[8], toBigEndian32(0), toBigEndian32(0x01000000),
                                   matrix(), toBigEndian32(0), toBigEndian32(0))),
                box("mdia", concat(
                    box("mdhd", concat(toBigEndian32(0), toBigEndian32(0), toBigEndian32(0),
                                       toBigEndian32(rate), toBigEndian32((int) mediaDuration),
                                       toBigEndian32(0x55c40000))),
                    box("hdlr", concat(toBigEndian32(0), toBigEndian32(0), "soun".getBytes(),
                                       new byte[12], new byte[1])),
                    minf))));
        byte[] moov = box("moov", concat(
                box("mvhd", concat(toBigEndian32(0), toBigEndian32(0), toBigEndian32(0),
                                   toBigEndian32(movieTimescale), toBigEndian32(movieDuration),
                                   toBigEndian32(0x00010000), toBigEndian32(0x01000000),
                                   new byte[8], matrix(), new byte[24], toBigEndian32(2))),
                trak));
        byte[] ftyp = box("ftyp", concat("M4A ".getBytes(), toBigEndian32(0),
                                         "M4A ".getBytes(), "mp42".getBytes(), "isom".getBytes()));
        // The 32-bit mdat size covers its own 8-byte header plus payloadBytes.
        byte[] result = concat(ftyp, moov, toBigEndian32((int) (8 + payloadBytes)), "mdat".getBytes());
        // The second pass must reproduce the first pass's length, or stco would not point at the
        // payload.
        if (mdatOff != 0 && mdatOff != result.length) throw new IllegalStateException();
        return result;
    }

    private static byte[] build(int audioObjectType, int sfIndex, int channelConfig,
                                int frames, long payloadBytes) {
        // Two passes are needed. The header length doesn't depend on the stco value, so a first
        // pass with 0 measures where the payload starts, and the second writes that offset.
        return layout(audioObjectType, sfIndex, channelConfig, frames,
                layout(audioObjectType, sfIndex, channelConfig, frames, 0, payloadBytes).length,
                payloadBytes);
    }

    // Header for a stream of `frames` padded frames of SLOT bytes each.
    static byte[] stream(int audioObjectType, int sfIndex, int channelConfig, long frames) {
        // Each frame fills one full SLOT, so the payload is frames * SLOT bytes.
        return build(audioObjectType, sfIndex, channelConfig, (int) frames, frames * SLOT);
    }

    private static byte[] matrix() {
        // Identity matrix: 1.0 as 16.16 fixed point for the scale entries and 1.0 as 2.30 for the
        // last.
        return concat(toBigEndian32(0x00010000), toBigEndian32(0), toBigEndian32(0),
                      toBigEndian32(0), toBigEndian32(0x00010000), toBigEndian32(0),
                      toBigEndian32(0), toBigEndian32(0), toBigEndian32(0x40000000));
    }
}
