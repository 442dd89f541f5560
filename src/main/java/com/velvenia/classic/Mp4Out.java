/*
 * Remuxes MPEG transport stream segment files into one MP4 file with an H.264 track and an AAC
 * track. Each add() demuxes a segment into PES units through the PAT and PMT. It turns video
 * access units into length-prefixed samples, strips ADTS headers from audio, and writes both as
 * interleaved chunks after a reserved header area, recording per-sample tables in shared fields.
 * finish() must come last: it builds the moov from those fields and writes it at offset zero. With
 * collect and dropVideo on, add() only gathers video access units for frames(); abort() and
 * release() close and delete the output.
 */
package com.velvenia.classic;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;

/**
 * Transport Stream to MP4 remux. Segments are parsed and the mdat is streamed to
 * the output file as we go. The moov is generated at the end and written into
 * space reserved in front of the mdat. One mdat, H.264 samples are length
 * prefixed.
 */
public final class Mp4Out {

    /**
     * Header space reserved in front of the mdat. ftyp, moov and a free box
     * padding the rest are written into it by finish().
     */
    private static final int RESERVE = 131072;

    private final File file;
    private final RandomAccessFile raf;
    /**
     * pos starts past the reservation plus 8 bytes, the mdat box header that finish() writes last.
     * It is the file offset for the next chunk, so pos - RESERVE is always the mdat size including
     * its header.
     */
    private long pos = RESERVE + 8;

    /**
     * PIDs learned from the PAT and PMT, with -1 meaning not yet seen; packets of other PIDs are
     * ignored until then. Only the first video and first audio stream listed in the PMT are kept.
     */
    private int pmtPid = -1;
    private int vpid = -1;
    private int apid = -1;

    /**
     * Parallel per-sample arrays for the video track, indexed by sample number and doubled
     * together in write() when full; videoDts holds 90 kHz decode times and videoCts composition
     * offsets.
     */
    private long[] videoDts = new long[512];
    private int[] videoCts = new int[512];
    private int[] vsize = new int[512];
    private boolean[] vkey = new boolean[512];
    private int videoSamples;
    /**
     * vbase is the dts of the first written video sample, the zero point for audio timing. lastDts
     * is the last dts handed out, used to keep dts strictly increasing across segments.
     */
    private long vbase = -1;
    private long lastDts = Long.MIN_VALUE;

    /**
     * Sizes of audio samples in write order; every sample is counted as 1024 PCM frames.
     */
    private int[] asize = new int[1024];
    private int audioSamples;
    /**
     * AAC parameters default to object type 2, sampling index 4 and two channels until the first
     * ADTS header sets them; audioConfigKnown stops later headers from changing them.
     */
    private int audioObjectType = 2;
    private int samplingRateIndex = 4;
    private int channelCount = 2;
    private boolean audioConfigKnown;
    /**
     * First audio pts seen, in 90 kHz units, or -1 while unknown.
     */
    private long audioPts0 = -1;

    /**
     * The first SPS and PPS found in the video; width, height, profile and level are parsed from
     * that SPS.
     */
    private byte[] sps;
    private byte[] pps;
    private int width;
    private int height;
    private int profile;
    private int level;

    /**
     * Chunk records in file order with both tracks mixed; chunkTables picks out one track.
     */
    private final ArrayList chunks = new ArrayList();
    // when collect is on together with dropVideo, video access units are not muxed
    // but kept in raw, their bytes stored through Units
    private boolean collect;
    /**
     * One Object[] per collected access unit, as described in add(); rawBytes sums their data
     * sizes.
     */
    private final ArrayList raw = new ArrayList();
    private int rawBytes;
    private Units units;
    private final boolean dropVideo;
    /**
     * Set once raf is closed, so abort, release and finish never close it twice.
     */
    private boolean closed;

    /**
     * An existing file at the path is deleted first, so the output starts empty; the reserved
     * header stays unwritten until finish().
     */
    public Mp4Out(File file, boolean dropVideo) throws IOException {
        this.file = file;
        this.dropVideo = dropVideo;
        if (file.exists()) {
            file.delete();
        }
        raf = new RandomAccessFile(file, "rw");
    }

    /**
     * One byte per char, keeping only the low 8 bits.
     */
    private static byte[] ascii(String s) {
        byte[] b = new byte[s.length()];
        for (int i = 0; i < b.length; i++) b[i] = (byte) s.charAt(i);
        return b;
    }

    /**
     * Returns the offsets of access unit delimiters (NAL type 9 after 00 00 01), moved back a byte
     * when a fourth zero precedes the code; null if there are none. The first entry is forced to 0
     * so leading bytes stay with the first unit. Example: delimiters at 0 and at a 00 00 00 01
     * code starting at 499 give {0, 499}.
     */
    private static int[] auStarts(byte[] d) {
        int[] b = new int[8];
        int n = 0;
        for (int i = 0; i + 3 < d.length; i++) {
            if (d[i] == 0 && d[i + 1] == 0 && d[i + 2] == 1) {
                if ((d[i + 3] & 0x1f) == 9) {
                    int p = i > 0 && d[i - 1] == 0 ? i - 1 : i;
                    if (n == b.length) b = grow(b, n);
                    b[n++] = p;
                }
                // Skips the start code; the loop's i++ adds the last step.
                i += 2;
            }
        }
        if (n == 0) return null;
        int[] r = new int[n];
        System.arraycopy(b, 0, r, 0, n);
        r[0] = 0;
        return r;
    }

    /**
     * Offset in ms of the first audio pts from the first video dts, 0 until both are known.
     * Example: audioPts0 = vbase + 9000 gives 100.
     */
    private long audioOffsetMs() {
        return vbase < 0 || audioPts0 < 0 ? 0 : (audioPts0 - vbase) * 1000 / 90000;
    }

    /**
     * Builds the trak for the AAC track. sa is its length in samples at the given rate, off the
     * audio start minus the video start in 90 kHz units, and dur the movie duration in ms for
     * tkhd.
     */
    private byte[] audioTrak(int id, long sa, int rate, long off, long dur) throws IOException {
        // Track length in ms, used by the edit list.
        long ms = sa * 1000 / rate;
        byte[] tkhd = box("tkhd", cat(new byte[][]{
                be32(7), be32(0), be32(0), be32(id), be32(0), be32((int) dur), new byte[8],
                be16(0), be16(0), be16(0x100), be16(0), matrix(), be32(0), be32(0)}));
        byte[] mdhd = box("mdhd", cat(new byte[][]{be32(0), be32(0), be32(0),
                be32(rate), be32((int) sa), be16(0x55C4), be16(0)}));
        byte[] hdlr = box("hdlr", cat(new byte[][]{be32(0), be32(0), str("soun"),
                new byte[12], ascii("SoundHandler"), new byte[1]}));
        byte[] smhd = box("smhd", cat(new byte[][]{be32(0), be32(0)}));
        byte[] esds = esds();
        byte[] mp4a = box("mp4a", cat(new byte[][]{new byte[6], be16(1), new byte[8],
                be16(channelCount == 0 ? 2 : channelCount), be16(16), be32(0), be32(rate << 16), esds}));
        byte[] stsd = box("stsd", cat(new byte[][]{be32(0), be32(1), mp4a}));
        // A single stts entry: every sample lasts 1024 ticks of the sample rate.
        byte[] stts = box("stts", cat(new byte[][]{be32(0), be32(1), be32(audioSamples), be32(1024)}));
        Buf sz = new Buf();
        for (int i = 0; i < audioSamples; i++) sz.appendInt32(asize[i]);
        byte[] stsz = box("stsz", cat(new byte[][]{be32(0), be32(0), be32(audioSamples), sz.bytes()}));
        byte[][] tables = chunkTables(false);
        byte[] stbl = box("stbl", cat(new byte[][]{stsd, stts, tables[0], stsz, tables[1]}));
        byte[] minf = box("minf", cat(new byte[][]{smhd, dinf(), stbl}));
        byte[] mdia = box("mdia", cat(new byte[][]{mdhd, hdlr, minf}));
        // A positive off inserts an empty edit of off ms (media time -1) and then plays the media
        // from 0. A negative off skips -off*rate/90000 media ticks and shortens the edit by the
        // same time. Example: off = -4500 at 48000 Hz skips 2400 ticks and 50 ms. Zero writes no
        // edts.
        byte[] trak = box("trak", cat(new byte[][]{tkhd, off != 0 ? off > 0
                ? box("edts", box("elst", cat(new byte[][]{be32(0), be32(2),
                        be32((int) (off * 1000 / 90000)), be32(-1), be32(0x10000), be32((int) ms),
                        be32(0), be32(0x10000)})))
                : box("edts", box("elst", cat(new byte[][]{be32(0), be32(1),
                        be32((int) (ms + off * 1000 / 90000)), be32((int) (-off * rate / 90000)), be32(0x10000)})))
                : new byte[0], mdia}));
        return trak;
    }

    /**
     * Reads n bits MSB first starting at bit pos[0] and advances pos[0]; bits past the end read as
     * 0, so truncated input gives zeros instead of an exception.
     */
    private static int bits(byte[] b, int[] pos, int n) {
        int v = 0;
        for (int i = 0; i < n; i++) {
            int p = pos[0]++;
            v = (v << 1) | ((p >> 3) < b.length ? ((b[p >> 3] >> (7 - (p & 7))) & 1) : 0);
        }
        return v;
    }

    /**
     * Prefixes payload with a big-endian 32-bit size that includes the 8-byte header, then the
     * first four chars of type, which must have at least four.
     */
    private static byte[] box(String type, byte[] payload) throws IOException {
        byte[] b = new byte[payload.length + 8];
        int n = b.length;
        b[0] = (byte) (n >>> 24);
        b[1] = (byte) (n >>> 16);
        b[2] = (byte) (n >>> 8);
        b[3] = (byte) n;
        for (int i = 0; i < 4; i++) b[4 + i] = (byte) type.charAt(i);
        System.arraycopy(payload, 0, b, 8, payload.length);
        return b;
    }

    /**
     * Concatenates the arrays in order into one new array.
     */
    private static byte[] cat(byte[][] a) {
        int n = 0;
        for (int i = 0; i < a.length; i++) n += a[i].length;
        byte[] r = new byte[n];
        int p = 0;
        for (int i = 0; i < a.length; i++) {
            System.arraycopy(a[i], 0, r, p, a[i].length);
            p += a[i].length;
        }
        return r;
    }

    /**
     * stsc and stco from the chunk table: one sample description for everything,
     * consecutive chunks of the same track with the same sample count share one
     * stsc entry.
     */
    private byte[][] chunkTables(boolean video) throws IOException {
        // stsc entries are (first chunk number, samples per chunk, description 1), written only
        // when the count changes. Example: chunks of 12, 12 and 5 samples give (1,12,1) and
        // (3,5,1).
        Buf stsc = new Buf();
        Buf stco = new Buf();
        int n = 0;
        int entries = 0;
        int run = -1;
        for (int i = 0; i < chunks.size(); i++) {
            Chunk c = (Chunk) chunks.get(i);
            if (c.video != video) continue;
            n++;
            if (c.count != run) {
                stsc.appendInt32(n);
                stsc.appendInt32(c.count);
                stsc.appendInt32(1);
                entries++;
                run = c.count;
            }
            // Offsets are the absolute file positions recorded when each chunk was written.
            stco.appendInt32((int) c.offset);
        }
        return new byte[][]{
                box("stsc", cat(new byte[][]{be32(0), be32(entries), stsc.bytes()})),
                box("stco", cat(new byte[][]{be32(0), be32(n), stco.bytes()}))};
    }

    /**
     * Stops writing without a moov: drops the collected units, closes and
     * deletes the output file.
     */
    public void abort() {
        // Unlike release(), abort also drops the collected units.
        if (units != null) {
            units.drop();
            units = null;
        }
        // Failures on close and delete are swallowed so abort can run on error paths and still
        // throw the caller's own exception.
        try {
            if (!closed) raf.close();
        } catch (Throwable t) {
        }
        closed = true;
        try {
            file.delete();
        } catch (Throwable t) {
        }
    }

    /**
     * Returns bytes [from, to) of src in a new array; to below from throws.
     */
    public static byte[] copy(byte[] src, int from, int to) {
        byte[] r = new byte[to - from];
        System.arraycopy(src, from, r, 0, r.length);
        return r;
    }

    /**
     * Reads the stream through a 128-packet buffer, hands each 188-byte packet to packet(), and
     * flushes the pending video and audio PES data at the end. Unconsumed bytes are moved to the
     * buffer front before each refill.
     */
    private void demux(InputStream in, ArrayList video, ArrayList audio) throws IOException {
        ByteBuf vb = new ByteBuf();
        ByteBuf ab = new ByteBuf();
        byte[] buf = new byte[188 * 128];
        int from = 0;
        int fill = 0;
        boolean end = false;
        boolean sync = false;
        while (true) {
            if (from > 0) {
                System.arraycopy(buf, from, buf, 0, fill - from);
                fill -= from;
                from = 0;
            }
            // read at least one packet plus one byte to check the next sync byte
            while (!end && fill < buf.length) {
                int n = in.read(buf, fill, buf.length - fill);
                if (n < 0) {
                    end = true;
                } else {
                    fill += n;
                    // A read that already yields one packet plus a byte ends the refill, so
                    // packets are processed without waiting for a full buffer.
                    if (fill >= 188 + 1) break;
                }
            }
            // Fewer than 188 bytes means the data has ended; a partial trailing packet is dropped.
            if (fill < 188) break;
            while (fill - from >= 188) {
                // While in sync, a packet is accepted on its first byte alone. After sync is lost,
                // the branch below also needs a 0x47 188 bytes later, or the end of data, before
                // resuming; otherwise it moves on by one byte.
                if ((buf[from] & 0xFF) == 0x47 && !sync) {
                    packet(buf, from, vb, ab, video, audio);
                    from += 188;
                } else if (fill - from >= 189 || end) {
                    // resync: a sync byte followed by another one a packet later
                    if ((buf[from] & 0xFF) == 0x47 && (fill - from < 189 || (buf[from + 188] & 0xFF) == 0x47)) {
                        sync = false;
                    } else {
                        from++;
                        sync = true;
                    }
                } else break;
            }
            // At the end of data with less than a packet left, nothing more can be parsed.
            if (end && fill - from < 188) break;
        }
        // The last PES of each stream has no following start packet, so it is flushed here.
        flushPes(vb, video);
        flushPes(ab, audio);
    }

    /**
     * One data reference entry with flag 1, meaning the media is in this same file.
     */
    private static byte[] dinf() throws IOException {
        return box("dinf", box("dref", cat(new byte[][]{be32(0), be32(1),
                box("url ", be32(1))})));
    }

    /**
     * Builds esds from the ES, DecoderConfig and SLConfig descriptors with one-byte lengths; each
     * length covers the parts nested after it.
     */
    private byte[] esds() throws IOException {
        // AudioSpecificConfig 2 bytes
        int config = (audioObjectType << 11) | (samplingRateIndex << 7) | (channelCount << 3);
        byte[] dcdBody = cat(new byte[][]{
                new byte[]{0x40, 0x15, 0, 0, 0}, // MPEG-4 audio, audio stream, buffer size
                be32(0), // max bitrate
                be32(0), // average bitrate
                new byte[]{5, 2}, // DecoderSpecificInfo tag and length
                new byte[]{(byte) (config >> 8), (byte) config}});
        byte[] dcd = cat(new byte[][]{new byte[]{4, (byte) dcdBody.length}, dcdBody});
        // SLConfigDescriptor with the predefined value 2.
        byte[] sl = new byte[]{6, 1, 2};
        byte[] es = cat(new byte[][]{be32(0), cat(new byte[][]{
                new byte[]{3, (byte) (3 + dcd.length + sl.length), 0, 1, 0},
                dcd, sl})});
        return box("esds", es);
    }

    /**
     * Returns the index just after the next 00 00 01 at or after from, or -1. The third byte of
     * each window decides the step: above 1 no code can end there or in the two bytes before, so
     * it skips three; 0 may start a code, so it steps one.
     */
    private static int findStart(byte[] b, int from, int length) {
        for (int i = Math.max(from, 0); i + 2 < length; ) {
            int v = b[i + 2] & 0xFF;
            if (v > 1) {
                i += 3;
            } else if (v == 1) {
                if (b[i] == 0 && b[i + 1] == 0) {
                    return i + 3;
                }
                i += 3;
            } else {
                i++;
            }
        }
        return -1;
    }

    /**
     * Turns the buffered bytes of one PES packet into a Unit and empties the buffer. The PTS_DTS
     * flags sit in the top bits of byte 7, the header length in byte 8, the PTS at 9 and the DTS
     * at 14. Data shorter than 9 bytes or not starting with 00 00 01 is discarded.
     */
    private static void flushPes(ByteBuf b, ArrayList dest) {
        int length = b.length;
        byte[] data = b.data;
        b.length = 0;
        if (length >= 9 && data[0] == 0 && data[1] == 0 && data[2] == 1) {
            int type = (data[7] & 0xFF) >> 6;
            int headerlength = data[8] & 0xFF;
            Unit u = new Unit();
            if ((type & 2) != 0 && length >= 9 + 5) {
                u.presentationTime = readTimestamp(data, 9);
            }
            if (type == 3 && length >= 9 + 10) {
                u.decodeTime = readTimestamp(data, 9 + 5);
            } else if (u.presentationTime >= 0) {
                u.decodeTime = u.presentationTime;
            }
            int offset = 9 + headerlength;
            if (offset <= length) {
                byte[] d = copy(data, offset, length);
                // A PES without a PTS, or with the previous unit's PTS, is appended to that unit's
                // data instead of starting a new one; a PTS-less first PES becomes its own unit
                // with time -1.
                if (dest.size() > 0 && (u.presentationTime < 0 || u.presentationTime == ((Unit) dest.get(dest.size() - 1)).presentationTime)) {
                    Unit p = (Unit) dest.get(dest.size() - 1);
                    byte[] n = new byte[p.data.length + d.length];
                    System.arraycopy(p.data, 0, n, 0, p.data.length);
                    System.arraycopy(d, 0, n, p.data.length, d.length);
                    p.data = n;
                } else {
                    u.data = d;
                    dest.add(u);
                }
            }
        }
    }

    /**
     * Doubles a when index n no longer fits, copying all entries; otherwise returns a unchanged.
     */
    private static int[] grow(int[] a, int n) {
        if (n >= a.length) {
            int[] r = new int[a.length * 2];
            System.arraycopy(a, 0, r, 0, a.length);
            a = r;
        }
        return a;
    }

    /**
     * True if any NAL after a 00 00 01 start code has type 5, using the same skip scheme as
     * findStart. Scanning stops three bytes before the end so the type byte is always in range.
     */
    private static boolean hasIdr(byte[] s) {
        int n = s.length - 3;
        for (int i = 0; i < n; ) {
            int t = s[i + 2] & 0xFF;
            if (t > 1) {
                i += 3;
            } else if (t == 1 && s[i] == 0 && s[i + 1] == 0) {
                if ((s[i + 3] & 0x1F) == 5) return true;
                i += 3;
            } else {
                i++;
            }
        }
        return false;
    }

    /**
     * Big-endian encodings of the low 16 and 32 bits.
     */
    private static byte[] be16(int v) {
        return new byte[]{(byte) (v >>> 8), (byte) v};
    }

    private static byte[] be32(int v) {
        return new byte[]{(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v};
    }

    /**
     * Identity transform in 16.16 and 2.30 fixed point, the matrix field of mvhd and tkhd.
     */
    private static byte[] matrix() {
        return cat(new byte[][]{be32(0x10000), be32(0), be32(0),
                be32(0), be32(0x10000), be32(0), be32(0), be32(0), be32(0x40000000)});
    }

    /**
     * Parses one packet at from: bit 6 of byte 1 is payload_unit_start, the next 13 bits the PID,
     * bits 4-5 of byte 3 the adaptation field control. An adaptation field is skipped by its
     * length byte, and packets without payload are ignored.
     */
    private void packet(byte[] b, int from, ByteBuf vb, ByteBuf ab, ArrayList vdest, ArrayList adest) {
        boolean start = ((b[from + 1] >> 6) & 1) == 1;
        int pid = ((b[from + 1] & 31) << 8) | (b[from + 2] & 0xFF);
        int flags = (b[from + 3] >> 4) & 3;
        int p = from + 4;
        if ((flags & 2) != 0) {
            p += (b[p] & 0xFF) + 1;
        }
        if ((flags & 1) == 0 || p >= from + 188) {
            return;
        }
        // PAT: skips the pointer field, then scans 4-byte program entries up to the CRC and takes
        // the PMT PID of the first program whose number is not 0. A later PAT overwrites pmtPid.
        if (pid == 0 && start) {
            int i = p + 1 + (b[p] & 0xFF);
            if (i + 12 < from + 188 && (b[i] & 0xFF) == 0) {
                int progLen = ((b[i + 1] & 0xf) << 8) | (b[i + 2] & 0xFF);
                int prog = i + 3 + progLen - 4;
                prog = Math.min(prog, from + 188);
                for (int j = i + 8; j + 4 <= prog; j += 4) {
                    int program = ((b[j] & 0xFF) << 8) | (b[j + 1] & 0xFF);
                    if (program != 0) {
                        pmtPid = ((b[j + 2] & 0x1f) << 8) | (b[j + 3] & 0xFF);
                        break;
                    }
                }
            }
        } else if (pid == pmtPid && start) {
            int i = p + 1 + (b[p] & 0xFF);
            if (i + 12 < from + 188 && (b[i] & 0xFF) == 2) {
                int len = ((b[i + 1] & 0xf) << 8) | (b[i + 2] & 0xFF);
                int datalen = ((b[i + 10] & 0xf) << 8) | (b[i + 11] & 0xFF);
                int prog = i + 3;
                i += 12 + datalen;
                for (int j = Math.min(prog + len - 4, from + 188); i + 5 <= j; ) {
                    int st = b[i] & 0xFF;
                    int epid = ((b[i + 1] & 31) << 8) | (b[i + 2] & 0xFF);
                    int esiLen = ((b[i + 3] & 0xf) << 8) | (b[i + 4] & 0xFF);
                    if (st == 0x1B && vpid < 0) {
                        vpid = epid;
                    } else if (st == 0xF && apid < 0) {
                        apid = epid;
                    }
                    i += esiLen + 5;
                }
            }
        } else if (pid == vpid || pid == apid) {
            boolean video = pid == vpid;
            ByteBuf buf = video ? vb : ab;
            if (start) {
                flushPes(buf, video ? vdest : adest);
            }
            buf.write(b, p, from + 188 - p);
        }
    }

    /**
     * Reads profile_idc, level_idc and the frame size, skipping unneeded fields in bitstream
     * order; the skipped byte is the constraint flags. Any exception leaves width and height at 0.
     */
    private void parseSps(byte[] sps) {
        try {
            byte[] b = unescape(sps);
            int[] p = new int[1];
            profile = bits(b, p, 8);
            bits(b, p, 8);
            level = bits(b, p, 8);
            readUe(b, p);
            int chroma = 1;
            // These profiles carry chroma_format_idc, bit depths and optional scaling lists; all
            // others imply chroma format 1.
            if (profile == 100 || profile == 110 || profile == 122 || profile == 244
                    || profile == 44 || profile == 83 || profile == 86 || profile == 118
                    || profile == 128 || profile == 138 || profile == 139 || profile == 134
                    || profile == 135) {
                chroma = readUe(b, p);
                if (chroma == 3) {
                    bits(b, p, 1);
                }
                readUe(b, p);
                readUe(b, p);
                bits(b, p, 1);
                if (bits(b, p, 1) == 1) {
                    // The first six scaling lists are 4x4 (16 values), the rest 8x8 (64); the
                    // deltas are read only to move past them.
                    int n = chroma != 3 ? 8 : 12;
                    for (int i = 0; i < n; i++) {
                        if (bits(b, p, 1) == 1) {
                            int ln = i < 6 ? 16 : 64;
                            int last = 8;
                            int next = 8;
                            for (int j = 0; j < ln; j++) {
                                if (next != 0) {
                                    next = (last + readSe(b, p) + 256) % 256;
                                }
                                last = next == 0 ? last : next;
                            }
                        }
                    }
                }
            }
            readUe(b, p);
            // pic_order_cnt_type decides what follows: type 0 one ue, type 1 a flag, two se and a
            // counted list, type 2 nothing.
            int poc = readUe(b, p);
            if (poc == 0) {
                readUe(b, p);
            } else if (poc == 1) {
                bits(b, p, 1);
                readSe(b, p);
                readSe(b, p);
                int n = readUe(b, p);
                for (int i = 0; i < n; i++) {
                    readSe(b, p);
                }
            }
            readUe(b, p);
            bits(b, p, 1);
            int mbWidth = readUe(b, p) + 1;
            int mbHeight = readUe(b, p) + 1;
            // frame_mbs_only 0 means field coding: map units cover half the height, so the height
            // is doubled below, and an extra flag follows.
            int frameMbs = bits(b, p, 1);
            if (frameMbs == 0) {
                bits(b, p, 1);
            }
            bits(b, p, 1);
            int cl = 0, cr = 0, ct = 0, cb = 0;
            if (bits(b, p, 1) == 1) {
                cl = readUe(b, p);
                cr = readUe(b, p);
                ct = readUe(b, p);
                cb = readUe(b, p);
            }
            // Crop units depend on chroma subsampling and field coding. Example: 4:2:0, frame
            // coded, 120x68 macroblocks with a bottom crop of 4 give 1920 x (1088 - 2*4) =
            // 1920x1080.
            int cropUnitX = chroma == 0 || chroma == 3 ? 1 : 2;
            int cropUnitY = chroma == 0 || chroma == 3 ? 2 - frameMbs : (chroma == 1 ? 2 : 1) * (2 - frameMbs);
            width = mbWidth * 16 - (cropUnitX * (cr + cl));
            height = (2 - frameMbs) * mbHeight * 16 - (cropUnitY * (cb + ct));
        } catch (Throwable t) {
            width = 0;
            height = 0;
        }
    }

    /**
     * Sample rate for the ADTS sampling index; an index past the table falls back to 44100.
     */
    private int rate() {
        int[] rates = {96000, 88200, 64000, 48000, 44100, 32000, 24000,
                22050, 16000, 12000, 11025, 8000, 7350};
        return samplingRateIndex < rates.length ? rates[samplingRateIndex] : 44100;
    }

    /**
     * Signed Exp-Golomb: odd codes map to positive values and even ones to zero or negative, e.g.
     * 1 to 1, 2 to -1, 3 to 2.
     */
    private static int readSe(byte[] b, int[] pos) {
        int v = readUe(b, pos);
        return (v & 1) != 0 ? (v + 1) / 2 : -(v / 2);
    }

    /**
     * Splits PES units holding several access units, found by their delimiters, into one Unit
     * each. A unit without PTS or with fewer than two delimiters is kept whole.
     */
    private static ArrayList splitAus(ArrayList pes) {
        ArrayList r = new ArrayList();
        long au = 0;
        for (int k = 0; k < pes.size(); k++) {
            Unit u = (Unit) pes.get(k);
            int[] starts = u.presentationTime < 0 ? null : auStarts(u.data);
            if (starts == null || starts.length < 2) {
                r.add(u);
                continue;
            }
            // base time is the dts (pts if missing); the access units are spread
            // evenly up to the next PES packet
            long o = u.decodeTime >= 0 ? u.decodeTime : u.presentationTime;
            long n = -1;
            if (k + 1 < pes.size()) {
                Unit nu = (Unit) pes.get(k + 1);
                n = nu.presentationTime < 0 ? -1 : nu.decodeTime >= 0 ? nu.decodeTime : nu.presentationTime;
            }
            if (n > o) {
                // Example: 4 access units, base 0 and the next PES at 14400 give au = 3600 and
                // times 0, 3600, 7200, 10800. au carries over when no later time is available.
                au = (n - o) / starts.length;
            } else if (au <= 0) {
                au = 3600; // nothing to compare with, take 40 ms
            }
            for (int i = 0; i < starts.length; i++) {
                Unit a = new Unit();
                a.data = copy(u.data, starts[i], i + 1 < starts.length ? starts[i + 1] : u.data.length);
                a.presentationTime = u.presentationTime + i * au;
                a.decodeTime = o + i * au;
                r.add(a);
            }
        }
        return r;
    }

    /**
     * 33-bit PES timestamp from 5 bytes: 3 bits, then two 15-bit groups, each followed by a marker
     * bit the masks and shifts drop.
     */
    private static long readTimestamp(byte[] b, int p) {
        return (((long) (b[p] & 0xE)) << 29) | ((b[p + 1] & 0xFFL) << 22)
                | ((b[p + 2] & 0xFEL) << 14) | ((b[p + 3] & 0xFFL) << 7) | ((b[p + 4] & 0xFFL) >> 1);
    }

    /**
     * Unsigned Exp-Golomb: counts leading zeros n, then returns 2^n - 1 plus the next n bits; the
     * count stops at 32 so zero bits past the end end the loop. Example: bits 00111 give 3 + 3 =
     * 6.
     */
    private static int readUe(byte[] b, int[] pos) {
        int n = 0;
        while (bits(b, pos, 1) == 0 && n < 32) {
            n++;
        }
        return (int) ((1L << n) - 1 + (n > 0 ? bits(b, pos, n) : 0));
    }

    /**
     * First four chars as bytes, for box types and brands.
     */
    private static byte[] str(String s) {
        return new byte[]{(byte) s.charAt(0), (byte) s.charAt(1), (byte) s.charAt(2), (byte) s.charAt(3)};
    }

    /**
     * Converts one Annex B access unit into an MP4 sample: each slice NAL (type 1 or 5) gets a
     * 4-byte big-endian length in place of its start code. The first SPS and PPS are stored and
     * parsed but left out of samples, and other NAL types are dropped. Returns null without a
     * slice.
     */
    private byte[] toAvcc(byte[] od) {
        int length = od.length;
        int[] o = new int[64];
        int on = 0;
        int os = 0;
        boolean key = false;
        for (int i = findStart(od, 0, length); i >= 0 && i < length; ) {
            int n = findStart(od, i, length);
            // A NAL ends before the next start code, including a fourth leading zero; the last NAL
            // also loses trailing zero bytes.
            int z = n < 0 ? length : n - (n >= 4 && od[n - 4] == 0 ? 4 : 3);
            if (n < 0) {
                while (z > i && od[z - 1] == 0) z--;
            }
            if (z > i) {
                int t = od[i] & 0x1F;
                if (t == 7) { // SPS
                    if (sps == null) {
                        sps = copy(od, i, z);
                        parseSps(sps);
                    }
                } else if (t == 8) { // PPS
                    if (pps == null) {
                        pps = copy(od, i, z);
                    }
                } else if (t == 1 || t == 5) { // NON_IDR, IDR
                    key = t == 5 || key;
                    if (on + 2 > o.length) {
                        int[] tmp = new int[o.length * 2];
                        System.arraycopy(o, 0, tmp, 0, on);
                        o = tmp;
                    }
                    o[on++] = i;
                    o[on++] = z;
                    // The 4-byte length prefix plus the NAL bytes.
                    os += z - i + 4;
                }
            }
            i = n;
        }
        if (on == 0) return null;
        byte[] data = new byte[os];
        int p = 0;
        for (int i = 0; i < on; i += 2) {
            int z = o[i + 1] - o[i];
            data[p++] = (byte) (z >>> 24);
            data[p++] = (byte) (z >>> 16);
            data[p++] = (byte) (z >>> 8);
            data[p++] = (byte) z;
            System.arraycopy(od, o[i], data, p, z);
            p += z;
        }
        // Side result read by add() right after this call.
        lastKey = key;
        return data;
    }

    private boolean lastKey;

    /**
     * Removes emulation prevention bytes (a 3 after two zeros) and drops the first byte, the NAL
     * header, so bit reading starts at profile_idc.
     */
    private static byte[] unescape(byte[] b) {
        byte[] r = new byte[b.length];
        int n = 0;
        int zeros = 0;
        for (int i = 1; i < b.length; i++) {
            int v = b[i] & 0xFF;
            if (zeros >= 2 && v == 3) {
                zeros = 0;
            } else {
                if (v == 0) {
                    zeros++;
                } else {
                    zeros = 0;
                }
                r[n++] = (byte) v;
            }
        }
        return copy(r, 0, n);
    }

    /**
     * Builds the H.264 trak: duration holds each sample's length in 90 kHz ticks, ss their sum and
     * dur the movie duration in ms. sps and pps must be set, which finish() checks; avcC bytes 1-3
     * come from the SPS after its NAL header.
     */
    private byte[] videoTrak(int id, int[] duration, long ss, long dur) throws IOException {
        int width = this.width;
        int height = this.height;
        byte[] tkhd = box("tkhd", cat(new byte[][]{
                be32(7), be32(0), be32(0), be32(id), be32(0), be32((int) dur), new byte[8],
                be16(0), be16(0), be16(0), be16(0), matrix(), be32(width << 16), be32(height << 16)}));
        byte[] mdhd = box("mdhd", cat(new byte[][]{be32(0), be32(0), be32(0),
                be32(90000), be32((int) ss), be16(0x55C4), be16(0)}));
        byte[] hdlr = box("hdlr", cat(new byte[][]{be32(0), be32(0), str("vide"),
                new byte[12], ascii("VideoHandler"), new byte[1]}));
        byte[] vmhd = box("vmhd", cat(new byte[][]{be32(1), new byte[8]}));
        byte[] stsd = box("stsd", cat(new byte[][]{be32(0), be32(1),
                box("avc1", cat(new byte[][]{new byte[6], be16(1), new byte[16],
                        be16(width), be16(height), be32(0x480000), be32(0x480000), be32(0),
                        be16(1), new byte[32], be16(24), be16(0xFFFF),
                        box("avcC", cat(new byte[][]{new byte[]{1, sps[1], sps[2], sps[3], (byte) 0xFF, (byte) 0xE1},
                                be16(sps.length), sps, new byte[]{1}, be16(pps.length), pps}))}))}));
        // run-length encoded durations
        Buf stts = new Buf();
        // Equal consecutive durations share one (count, delta) entry. Example: 3000, 3000, 3003
        // give (2,3000) and (1,3003).
        int n = 0;
        int run = -1;
        int on = 0;
        for (int i = 0; i < videoSamples; i++) {
            if (duration[i] == run) {
                n++;
            } else {
                if (n > 0) {
                    stts.appendInt32(n);
                    stts.appendInt32(run);
                    on++;
                }
                n = 1;
                run = duration[i];
            }
        }
        if (n > 0) {
            stts.appendInt32(n);
            stts.appendInt32(run);
            on++;
        }
        byte[] sttsBox = box("stts", cat(new byte[][]{be32(0), be32(on), stts.bytes()}));
        // ctts only if some sample has a composition offset
        boolean bias = false;
        for (int i = 0; i < videoSamples; i++) if (videoCts[i] != 0) bias = true;
        byte[] cttsBox;
        if (bias) {
            Buf ctts = new Buf();
            on = 0;
            run = Integer.MIN_VALUE;
            n = 0;
            for (int i = 0; i < videoSamples; i++) {
                if (videoCts[i] == run) {
                    n++;
                } else {
                    if (n > 0) {
                        ctts.appendInt32(n);
                        ctts.appendInt32(run);
                        on++;
                    }
                    run = videoCts[i];
                    n = 1;
                }
            }
            if (n > 0) {
                ctts.appendInt32(n);
                ctts.appendInt32(run);
                on++;
            }
            cttsBox = box("ctts", cat(new byte[][]{be32(0), be32(on), ctts.bytes()}));
        } else {
            cttsBox = new byte[0];
        }
        // stss is left out when every sample is a keyframe, since a missing stss marks all samples
        // as sync samples.
        boolean allKey = true;
        Buf stss = new Buf();
        n = 0;
        for (int i = 0; i < videoSamples; i++) {
            if (vkey[i]) {
                stss.appendInt32(i + 1);
                n++;
            } else {
                allKey = false;
            }
        }
        byte[] stssBox = allKey ? new byte[0] :
                box("stss", cat(new byte[][]{be32(0), be32(n), stss.bytes()}));
        Buf stsz = new Buf();
        for (int i = 0; i < videoSamples; i++) {
            stsz.appendInt32(vsize[i]);
        }
        byte[] stszBox = box("stsz", cat(new byte[][]{be32(0), be32(0), be32(videoSamples), stsz.bytes()}));
        byte[][] tables = chunkTables(true);
        byte[] stbl = box("stbl", cat(new byte[][]{stsd, sttsBox, cttsBox, stssBox, tables[0], stszBox, tables[1]}));
        byte[] minf = box("minf", cat(new byte[][]{vmhd, dinf(), stbl}));
        byte[] mdia = box("mdia", cat(new byte[][]{mdhd, hdlr, minf}));
        byte[] trak = box("trak", cat(new byte[][]{tkhd, mdia}));
        return trak;
    }

    /**
     * Writes video samples (data, dts, cts, key) and audio frames as alternating chunks at pos,
     * appending per-sample records and one Chunk each. The next chunk comes from the track whose
     * position in ms is earlier, video winning ties; audio time counts samples already written
     * plus pending ones, shifted by audioOffsetMs().
     */
    private void write(ArrayList video, ArrayList audio) throws IOException {
        final int rate = rate();
        int v = 0, a = 0;
        while (v < video.size() || a < audio.size()) {
            // interleave: next chunk comes from the track that is behind in time
            boolean isVideo;
            if (v >= video.size()) {
                isVideo = false;
            } else if (a >= audio.size()) {
                isVideo = true;
            } else {
                long vms = (((Long) ((Object[]) video.get(v))[1]).longValue() - vbase) * 1000 / 90000;
                // Example: at 48000 Hz with 100 audio samples written, audio stands at 2133 ms, so
                // a video sample at 2000 ms goes first.
                isVideo = vms <= (audioSamples + a) * 1024L * 1000 / rate + audioOffsetMs();
            }
            int i = isVideo ? v : a;
            long size = 0;
            int n = 0;
            // a chunk holds up to 500 ms of one track
            if (isVideo) {
                long o = ((Long) ((Object[]) video.get(v))[1]).longValue();
                for (n = i; n < video.size(); n++) {
                    long vms = (((Long) ((Object[]) video.get(n))[1]).longValue() - o) * 1000 / 90000;
                    if (vms >= 500) break;
                    size += ((byte[]) ((Object[]) video.get(n))[0]).length;
                }
            } else {
                // The limit is checked before each frame is added: at 48000 Hz, frame 24 would
                // start at 512 ms, so a chunk holds 24 frames.
                for (n = i; n < audio.size() && (n - i) * 1024L * 1000 / rate < 500; n++) {
                    size += ((byte[]) audio.get(n)).length;
                }
            }
            // A chunk always holds at least one sample, so the loop always advances.
            if (n == i) {
                n = i + 1;
                size = isVideo ? ((byte[]) ((Object[]) video.get(i))[0]).length : ((byte[]) audio.get(i)).length;
            }
            // writeBuffer is reused across chunks and only ever grows.
            if (size > writeBuffer.length) {
                writeBuffer = new byte[(int) size + 4096];
            }
            Chunk c = new Chunk();
            c.video = isVideo;
            c.offset = pos;
            int length = 0;
            if (isVideo) {
                c.first = videoSamples;
                for (int k = i; k < n; k++) {
                    Object[] o = (Object[]) video.get(k);
                    byte[] b = (byte[]) o[0];
                    System.arraycopy(b, 0, writeBuffer, length, b.length);
                    length += b.length;
                    // vsize's length stands for the capacity of all four parallel arrays, which
                    // are always doubled together.
                    if (videoSamples >= vsize.length) {
                        long[] tmp = new long[videoDts.length * 2];
                        System.arraycopy(videoDts, 0, tmp, 0, videoSamples);
                        videoDts = tmp;
                        videoCts = grow(videoCts, videoSamples);
                        vsize = grow(vsize, videoSamples);
                        boolean[] key = new boolean[vkey.length * 2];
                        System.arraycopy(vkey, 0, key, 0, videoSamples);
                        vkey = key;
                    }
                    videoDts[videoSamples] = ((Long) o[1]).longValue();
                    videoCts[videoSamples] = ((Integer) o[2]).intValue();
                    vsize[videoSamples] = b.length;
                    vkey[videoSamples] = ((Boolean) o[3]).booleanValue();
                    videoSamples++;
                }
                v = n;
            } else {
                c.first = audioSamples;
                for (int k = i; k < n; k++) {
                    byte[] b = ((byte[]) audio.get(k));
                    System.arraycopy(b, 0, writeBuffer, length, b.length);
                    length += b.length;
                    asize = grow(asize, audioSamples);
                    asize[audioSamples++] = b.length;
                }
                a = n;
            }
            c.count = n - i;
            raf.seek(c.offset);
            raf.write(writeBuffer, 0, length);
            pos += length;
            chunks.add(c);
        }
    }

    /**
     * Staging buffer for one chunk.
     */
    private byte[] writeBuffer = new byte[65536];

    /**
     * Demuxes one segment file and appends its media. Segments must be added in playback order,
     * since timing state carries over between calls.
     */
    public void add(File file) throws IOException {
        ArrayList video = new ArrayList();
        ArrayList audio = new ArrayList();
        FileInputStream fis = new FileInputStream(file);
        try {
            demux(fis, video, audio);
            fis.close();
            // collecting: the segment's video access units go to raw, starting at the
            // first IDR, and nothing is written to the mp4
            if (dropVideo && collect) {
                // Only units with a PTS are kept, and collection starts at the first unit
                // containing an IDR.
                video = splitAus(video);
                for (int k = 0; k < video.size(); k++) {
                    Unit u = (Unit) video.get(k);
                    if (u.presentationTime >= 0) {
                        boolean rnd = hasIdr(u.data);
                        if (raw.size() != 0 || rnd) {
                            if (units == null) units = new Units(this.file.getParentFile());
                            rawBytes += u.data.length;
                            // unit index, size, pts, keyframe, dts (pts if missing or later),
                            // disposable, units.last()
                            raw.add(new Object[]{new Integer(units.add(u.data)), new Integer(u.data.length),
                                    new Long(u.presentationTime), rnd ? Boolean.TRUE : Boolean.FALSE,
                                    new Long(u.decodeTime >= 0 && u.decodeTime <= u.presentationTime ? u.decodeTime : u.presentationTime),
                                    Avc.disposable(u.data) ? Boolean.TRUE : Boolean.FALSE,
                                    new Integer(units.last())});
                        }
                    }
                    // Releases each unit's data once it has been stored or skipped.
                    u.data = null;
                }
                // audio is not stored, only its first pts is kept
                for (int i = 0; audioPts0 < 0 && i < audio.size(); i++) {
                    long apts = ((Unit) audio.get(i)).presentationTime;
                    if (apts >= 0) {
                        audioPts0 = apts;
                        break;
                    }
                }
                // Nothing is written to the mp4 in collect mode.
                return;
            }
            // video: length-prefixed samples, starting at the first keyframe
            ArrayList samples = new ArrayList();
            if (!dropVideo) {
                for (int k = 0; k < video.size(); k++) {
                    Unit u = (Unit) video.get(k);
                    if (u.presentationTime < 0) continue;
                    byte[] s = toAvcc(u.data);
                    if (s == null) continue;
                    boolean key = lastKey;
                    // Units before the first keyframe of the whole file are skipped, so the track
                    // starts on a keyframe.
                    if (videoSamples != 0 || samples.size() != 0 || key) {
                        long dts = u.decodeTime;
                        // keep dts strictly increasing
                        if (lastDts != Long.MIN_VALUE && dts <= lastDts) {
                            dts = lastDts + 1;
                        }
                        lastDts = dts;
                        // Composition offset is pts minus the original dts, clamped at 0.
                        int cts = (int) (u.presentationTime - u.decodeTime);
                        if (cts < 0) {
                            cts = 0;
                        }
                        samples.add(new Object[]{s, new Long(dts), new Integer(cts), key ? Boolean.TRUE : Boolean.FALSE});
                    }
                }
            }
            // audio: ADTS frames without their headers
            ArrayList a = new ArrayList();
            if (audio.size() > 0) {
                int n = 0;
                for (int i = 0; i < audio.size(); i++) {
                    n += ((Unit) audio.get(i)).data.length;
                    if (audioPts0 < 0 && ((Unit) audio.get(i)).presentationTime >= 0)
                        audioPts0 = ((Unit) audio.get(i)).presentationTime;
                }

                byte[] ab = new byte[n];
                n = 0;
                for (int i = 0; i < audio.size(); i++) {
                    byte[] b = ((Unit) audio.get(i)).data;
                    System.arraycopy(b, 0, ab, n, b.length);
                    n += b.length;
                }
                n = 0;
                // Walks ADTS frames: 12-bit sync, 13-bit frame length across bytes 3-5, and a
                // 7-byte header or 9 with CRC. Non-sync bytes are skipped one at a time; a frame
                // running past the end stops the scan.
                while (n + 7 <= ab.length) {
                    if ((ab[n] & 0xFF) != 0xFF || (ab[n + 1] & 0xF0) != 0xF0) {
                        n++;
                        continue;
                    }
                    int protectionAbsent = ab[n + 1] & 1;
                    int length = ((ab[n + 3] & 3) << 11) | ((ab[n + 4] & 0xFF) << 3) | ((ab[n + 5] & 0xFF) >> 5);
                    int header = protectionAbsent == 1 ? 7 : 9;
                    if (length < header || n + length > ab.length) {
                        break;
                    }
                    // Taken from the first frame only: profile plus one as object type, the
                    // sampling index and the 3-bit channel configuration.
                    if (!audioConfigKnown) {
                        audioObjectType = ((ab[n + 2] >> 6) & 3) + 1;
                        samplingRateIndex = (ab[n + 2] >> 2) & 0xF;
                        channelCount = ((ab[n + 2] & 1) << 2) | ((ab[n + 3] >> 6) & 3);
                        audioConfigKnown = true;
                    }
                    a.add(copy(ab, n + header, n + length));
                    n += length;
                }
            }
            // vbase comes from the first video sample written
            if (samples.size() > 0 && vbase < 0) {
                vbase = ((Long) ((Object[]) samples.get(0))[1]).longValue();
            }
            write(samples, a);
        } finally {
            fis.close();
        }
    }

    /**
     * Returns one Object[] per collected unit: null, pts in ms, keyframe flag, dts in ms, the
     * Units store, unit index, size, disposable flag and the units.last() value. Times go from 90
     * kHz to ms by dividing by 90. An empty list is returned when nothing was collected; otherwise
     * units.seal() is called first.
     */
    public ArrayList frames() {
        ArrayList frames = new ArrayList();
        if (raw.size() == 0) return frames;
        units.seal();
        // times in ms relative to the first audio pts, or to the first collected frame
        long anchor = audioPts0 >= 0 ? audioPts0 : ((Long) ((Object[]) raw.get(0))[2]).longValue();
        for (int i = 0; i < raw.size(); i++) {
            Object[] o = (Object[]) raw.get(i);
            frames.add(new Object[]{null, new Integer((int) ((((Long) o[2]).longValue() - anchor) / 90)),
                    o[3], new Integer((int) ((((Long) o[4]).longValue() - anchor) / 90)), units, o[0], o[1],
                    o[5], o[6]});
        }
        return frames;
    }

    /**
     * Has an effect only when the output was created with dropVideo.
     */
    public void collect(boolean on) {
        collect = on;
    }

    public Units units() {
        return units;
    }

    /**
     * Unlike abort, keeps units so the result of frames() can still use them.
     */
    public void release() {
        // closes and deletes the output, collected units are kept
        try {
            if (!closed) raf.close();
        } catch (Throwable t) {
        }
        closed = true;
        try {
            file.delete();
        } catch (Throwable t) {
        }
    }

    /**
     * Writes ftyp, moov, free padding and the mdat header into the reserved space.
     */
    public Info finish() throws IOException {
        // Video counts only when an SPS and a PPS were found.
        boolean hasVideo = videoSamples > 0 && sps != null && pps != null;
        boolean hasAudio = audioSamples > 0;
        if (!hasVideo && !hasAudio) {
            abort();
            throw new IOException("no media in segments");
        }
        int[] duration = new int[videoSamples];
        long ss_video = 0;
        for (int i = 0; i < videoSamples; i++) {
            // Each sample lasts until the next dts; the last repeats the previous duration, or
            // 3000 ticks when alone.
            duration[i] = i + 1 < videoSamples ? (int) (videoDts[i + 1] - videoDts[i])
                    : i > 0 ? duration[i - 1] : 3000;
            ss_video += duration[i];
        }
        final int rate = rate();
        long ss_audio = audioSamples * 1024L;
        long off = 0;
        // Audio start relative to the video start in 90 kHz ticks, used for the audio edit list.
        if (hasVideo && hasAudio) {
            if (audioPts0 >= 0) {
                off = audioPts0 - vbase;
            }
        }
        // Movie duration in ms is that of the longer track.
        long dur = 0;
        if (hasVideo) {
            dur = Math.max(dur, ss_video * 1000 / 90000);
        }
        if (hasAudio) {
            dur = Math.max(dur, ss_audio * 1000L / rate);
        }
        byte[] ftyp = box("ftyp", cat(new byte[][]{str("isom"), be32(512),
                str("isom"), str("iso2"), str("avc1"), str("mp41")}));
        // Track ids start at 1; the final value of track becomes next_track_ID in mvhd.
        ArrayList traks = new ArrayList();
        int track = 1;
        if (hasVideo) {
            traks.add(videoTrak(track++, duration, ss_video, dur));
        }
        if (hasAudio) {
            traks.add(audioTrak(track++, ss_audio, rate, off, dur));
        }
        byte[] mvhd = box("mvhd", cat(new byte[][]{be32(0), be32(0), be32(0), be32(1000),
                be32((int) dur), be32(0x10000), be16(256), be16(0), be32(0),
                be32(0), matrix(), new byte[24], be32(track)}));
        byte[][] arr = new byte[traks.size() + 1][];
        arr[0] = mvhd;
        for (int i = 0; i < traks.size(); i++)
            arr[i + 1] = (byte[]) traks.get(i);
        byte[] moov = box("moov", cat(arr));
        // The header must leave room for at least the 8-byte free box header.
        if (ftyp.length + moov.length + 8 > RESERVE) {
            abort();
            throw new IOException("header too large");
        }
        // The free box fills the reservation exactly, so the mdat header lands at RESERVE, right
        // before the chunk data.
        byte[] free = new byte[RESERVE - ftyp.length - moov.length];
        System.arraycopy(be32(free.length), 0, free, 0, 4);
        free[4] = 'f';
        free[5] = 'r';
        free[6] = 'e';
        free[7] = 'e';
        raf.seek(0);
        raf.write(ftyp);
        raf.write(moov);
        raf.write(free);
        raf.write(be32((int) (pos - RESERVE)));
        raf.write(str("mdat"));
        raf.close();
        closed = true;
        Info i = new Info();
        i.hasVideo = hasVideo;
        i.hasAudio = hasAudio;
        i.width = width;
        i.height = height;
        i.profile = profile;
        i.level = level;
        i.seconds = dur / 1000.0;
        return i;
    }

    /**
     * Summary of the finished file returned by finish().
     */
    static final class Info {
        boolean hasVideo, hasAudio;
        int width, height;
        int profile, level;
        double seconds;
    }

    /**
     * One run of consecutive samples of one track at offset; first is the index of its first
     * sample and count the number of samples.
     */
    public static final class Chunk {
        boolean video;
        long offset;
        int first;
        int count;

        private Chunk() {
        }
    }

    /**
     * One PES payload or access unit; times are in 90 kHz units, -1 when absent.
     */
    public static final class Unit {
        long presentationTime = -1;
        long decodeTime = -1;
        byte[] data;

        private Unit() {
        }
    }

    /**
     * Growable buffer for the one PES packet under construction; length is the used part.
     */
    public static final class ByteBuf {
        byte[] data = new byte[4096];
        int length;

        private ByteBuf() {
        }

        void write(byte[] b, int from, int length) {
            if (this.length + length > data.length) {
                // Grows to the larger of double the capacity and the needed size, so one large
                // write always fits.
                byte[] r = new byte[Math.max(data.length * 2, this.length + length)];
                System.arraycopy(data, 0, r, 0, this.length);
                data = r;
            }
            System.arraycopy(b, from, data, this.length, length);
            this.length += length;
        }
    }

    /**
     * Growable buffer of big-endian 32-bit values for the sample tables.
     */
    public static final class Buf {
        byte[] data = new byte[1024];
        int length;

        private Buf() {
        }

        void appendInt32(int v) {
            if (length + 4 > data.length) {
                byte[] r = new byte[data.length * 2];
                System.arraycopy(data, 0, r, 0, length);
                data = r;
            }
            data[length++] = (byte) (v >>> 24);
            data[length++] = (byte) (v >>> 16);
            data[length++] = (byte) (v >>> 8);
            data[length++] = (byte) v;
        }

        /**
         * Returns a copy of only the used part.
         */
        byte[] bytes() {
            return copy(data, 0, length);
        }
    }
}
