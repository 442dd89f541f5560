/*
 * Collects written bytes into one array sized at construction; each write appends at count and the
 * array never grows, so callers must keep size() within limit(). reset() only rewinds count for
 * reuse, leaving old bytes in place.
 */
package com.velvenia.bc.util.io;

import java.io.OutputStream;

public class LimitedBuffer extends OutputStream {

    public int copyTo(byte[] dest, int offset) {
        // Copies only the filled prefix of count bytes; dest needs room for size() bytes from
        // offset.
        System.arraycopy(buf, 0, dest, offset, count);
        return count;
    }

    public int limit() {
        return buf.length;
    }

    public void reset() {
        count = 0;
    }

    public int size() {
        return count;
    }

    @Override
    public void write(int oneByte) {
        buf[count] = (byte) oneByte;
        count++;
    }

    @Override
    public void write(byte[] buffer) {
        System.arraycopy(buffer, 0, buf, count, buffer.length);
        count += buffer.length;
    }

    @Override
    public void write(byte[] buffer, int offset, int length) {
        System.arraycopy(buffer, offset, buf, count, length);
        count += length;
    }

    public LimitedBuffer(int capacity) {
        buf = new byte[capacity];
        count = 0;
    }

    private final byte[] buf;
    private int count;
}
