/*
 * Keeps byte chunks in an unlinked temporary file rather than in memory, with an Adler32 checksum
 * for each chunk. add appends a chunk at the end and returns its offset; get returns either an
 * in-memory array or reads the chunk back through read, which checks length and checksum. Any read
 * or size error sets bad, after which every read returns null. drop closes the file, and seal
 * checks once that the file length matches the bytes written.
 */
package com.velvenia.classic;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.Adler32;

final class Units {
    private static final int PIECE = 4096;

    private final File tempFile;
    private RandomAccessFile raf;
    /**
     * Holds one checksum per chunk index, and add doubles the array from 64 entries as chunks are
     * added.
     */
    private int[] sums = new int[64];
    private int count;
    private int totalBytes;
    private boolean sealed;
    private boolean bad;

    Units(File dir) throws IOException {
        tempFile = File.createTempFile("vfr", ".tmp", dir);
        raf = new RandomAccessFile(tempFile, "rw");
        raf.setLength(0);
        tempFile.delete(); // POSIX: фс = auto-cleanup на закрытие/краш.
    }

    /**
     * u is a record array. Index 0 holds the bytes when they are kept in memory; otherwise index 4
     * holds the Units, 5 the offset, 6 the length and 8 the chunk index.
     */
    static byte[] get(Object[] u) {
        if (u[0] != null) return (byte[]) u[0];
        return ((Units) u[4]).read(((Integer) u[5]).intValue(), ((Integer) u[6]).intValue(),
                ((Integer) u[8]).intValue());
    }

    private synchronized byte[] read(int off, int len, int idx) {
        // Once bad is set it stays set, so one failed read makes all later reads return null.
        if (raf == null || bad) return null;
        try {
            byte[] b = new byte[len];
            raf.seek(off);
            for (int got = 0; got < len; ) {
                int n = raf.read(b, got, Math.min(PIECE, len - got));
                // A negative count means the file ended before len bytes were read.
                if (n < 0) throw new IOException("eof");
                got += n;
            }
            if (checksum(b) != sums[idx]) throw new IOException("sum");
            return b;
        } catch (IOException e) {
            bad = true;
            CrashLog.crumbSafe("units bad read " + e.getMessage() + " off " + off + " len " + len + " n " + totalBytes);
            return null;
        }
    }

    private static int checksum(byte[] lump) {
        Adler32 a = new Adler32();
        a.update(lump, 0, lump.length);
        // Adler32 values fit in 32 bits, so the cast keeps the whole value and compares
        // consistently with read.
        return (int) a.getValue();
    }

    synchronized int add(byte[] lump) throws IOException {
        if (count == sums.length) {
            int[] grown = new int[count * 2];
            System.arraycopy(sums, 0, grown, 0, count);
            sums = grown;
        }
        sums[count] = checksum(lump);
        // A read may have moved the file pointer: lumps go after the last one.
        raf.seek(totalBytes);
        for (int done = 0; done < lump.length; ) {
            int q = Math.min(PIECE, lump.length - done);
            raf.write(lump, done, q);
            done += q;
        }
        // Offsets are running sums: chunks of 100 and 50 bytes return 0 and 100, leaving
        // totalBytes at 150.
        int off = totalBytes;
        totalBytes += lump.length;
        count++;
        return off;
    }

    synchronized void drop() {
        bad = true;
        try {
            if (raf != null) raf.close();
        } catch (IOException ignored) {
        }
        raf = null;
        tempFile.delete();
    }

    synchronized int last() {
        // Returns -1 when no chunk has been added.
        return count - 1;
    }

    synchronized void seal() {
        if (sealed) return;
        sealed = true;
        try {
            if (totalBytes != raf.length()) {
                bad = true;
                CrashLog.crumbSafe("units bad size " + totalBytes + " file " + raf.length());
            }
        } catch (IOException e) {
            bad = true;
        }
    }
}
