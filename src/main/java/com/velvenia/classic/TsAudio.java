/*
 * Extracts one audio elementary stream from an MPEG transport stream file. extract feeds 188-byte
 * packets to packet, which first finds the program map PID in the program association table. It
 * then finds the first stream of type 15 or 17 in that map and from then on collects that stream's
 * PES payloads. Each new payload start flushes the previous PES into out, and extract flushes the
 * last one after the file ends. Audio packets seen before both PIDs are known are not collected.
 */
package com.velvenia.classic;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class TsAudio {
    private final ByteArrayOutputStream out;
    /**
     * Payload of the PES being assembled; open stays false until the first start packet of the
     * audio stream.
     */
    private final ByteArrayOutputStream pes = new ByteArrayOutputStream();
    private int pmtPid = -1;
    private int audioPid = -1;
    private boolean open;

    private TsAudio(int capacity) {
        out = new ByteArrayOutputStream(capacity);
    }

    public static byte[] extract(File inputFile) throws IOException {
        // Initial capacity is one eighth of the file plus 1024; an 8,000,000-byte file starts at
        // 1,001,024 bytes, and the buffer grows if needed.
        TsAudio demuxer = new TsAudio((int) (inputFile.length() / 8L) + 1024);
        InputStream input = new BufferedInputStream(new FileInputStream(inputFile), 32768);
        try {
            byte[] packet = new byte[188];
            // Bytes before the first 71 are skipped. After that, packets are read back to back
            // without resynchronising, and packet drops any whose first byte differs.
            int first = input.read();
            while (first >= 0 && first != 71) first = input.read();
            while (first >= 0) {
                packet[0] = (byte) first;
                int total = 1;
                while (total < 188) {
                    int n = input.read(packet, total, 188 - total);
                    if (n < 0) break;
                    total += n;
                }
                // A trailing partial packet ends reading and is discarded.
                if (total < 188) break;
                demuxer.packet(packet);
                first = input.read();
            }
        } finally {
            input.close();
        }
        demuxer.flush();
        return demuxer.out.toByteArray();
    }

    /**
     * Writes the pending PES only once a start packet has been seen; pes itself is not cleared
     * here.
     */
    private void flush() {
        if (open) {
            byte[] data = pes.toByteArray();
            out.write(data, 0, data.length);
        }
    }

    /**
     * Bit 6 of byte 1 marks a payload start, and the 13-bit PID spans bytes 1–2. Bits 4–5 of byte
     * 3 say whether an adaptation field (2) and a payload (1) are present; the adaptation field is
     * skipped by its length byte plus one.
     */
    private void packet(byte[] packet) {
        if (packet[0] != 71) return;
        boolean start = ((packet[1] >> 6) & 1) != 0;
        int pid = ((packet[1] & 0x1f) << 8) | (packet[2] & 0xff);
        int adaptation = (packet[3] >> 4) & 3;
        int offset = 4;
        if ((adaptation & 2) != 0) offset += (packet[4] & 0xff) + 1;
        if ((adaptation & 1) == 0 || offset >= 188) return;
        // The association table is parsed only until the map PID is known, and on a start packet
        // its pointer field is skipped. Entries are 4 bytes each, from offset+8 up to the section
        // end minus the 4-byte CRC. Program 0 is passed over, and the first other program gives
        // the map PID.
        if (pid == 0 && pmtPid < 0) {
            if (start) offset += (packet[offset] & 0xff) + 1;
            if (offset + 12 >= 188) return;
            int sectionLength = ((packet[offset + 1] & 0xf) << 8) | (packet[offset + 2] & 0xff);
            int end = offset + 3 + sectionLength - 4;
            for (int index = offset + 8; index + 4 <= end && index + 4 <= 188; index += 4) {
                int program = ((packet[index] & 0xff) << 8) | (packet[index + 1] & 0xff);
                if (program != 0) {
                    pmtPid = ((packet[index + 2] & 0x1f) << 8)
                            | (packet[index + 3] & 0xff);
                    return;
                }
            }
            return;
        }
        // The map is parsed only until an audio PID is found. Stream entries start after the
        // 12-byte header plus the program info, each taking 5 bytes plus its own info length,
        // clipped to the packet.
        if (pid == pmtPid && audioPid < 0) {
            if (start) offset += (packet[offset] & 0xff) + 1;
            if (offset + 12 >= 188) return;
            int programInfo = ((packet[offset + 10] & 0xf) << 8)
                    | (packet[offset + 11] & 0xff);
            int streamOffset = offset + 12 + programInfo;
            int end = Math.min(offset + 3 + (((packet[offset + 1] & 0xf) << 8)
                    | (packet[offset + 2] & 0xff)) - 4, 188);
            while (streamOffset + 5 <= end) {
                int streamType = packet[streamOffset] & 0xff;
                int infoLength = ((packet[streamOffset + 3] & 0xf) << 8)
                        | (packet[streamOffset + 4] & 0xff);
                if (streamType == 15 || streamType == 17) {
                    audioPid = ((packet[streamOffset + 1] & 0x1f) << 8)
                            | (packet[streamOffset + 2] & 0xff);
                    return;
                }
                streamOffset += 5 + infoLength;
            }
            return;
        }
        if (pid != audioPid || audioPid < 0) return;
        // A start packet skips the 9-byte PES header plus its header-data length; offset 4 with a
        // header length of 5 gives payload from byte 18, which is 170 bytes.
        if (start) {
            flush();
            pes.reset();
            open = true;
            if (offset + 9 <= 188) {
                int pesOffset = offset + 9 + (packet[offset + 8] & 0xff);
                if (pesOffset < 188) pes.write(packet, pesOffset, 188 - pesOffset);
            }
        } else if (open) {
            pes.write(packet, offset, 188 - offset);
        }
    }
}
