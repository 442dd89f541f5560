/*
 * Static stream helpers. pipeAll copies from an input to an output until end of stream, using a
 * fresh chunk buffer on each call. readAll collects a whole stream into a byte array through
 * pipeAll. readFully repeats reads to fill a range despite short reads.
 */
package com.velvenia.bc.util.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class Streams {
    private static int BUFFER_SIZE = 4096;

    public static void pipeAll(InputStream in, OutputStream out) throws IOException {
        pipeAll(in, out, BUFFER_SIZE);
    }

    public static void pipeAll(InputStream in, OutputStream out, int bufferSize) throws IOException {
        byte[] buffer = new byte[bufferSize];
        int rlen;
        // Stops only when read returns a negative count; each chunk is written before the next
        // read reuses the buffer.
        while ((rlen = in.read(buffer, 0, buffer.length)) >= 0)
            out.write(buffer, 0, rlen);
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        pipeAll(in, baos);
        return baos.toByteArray();
    }

    public static int readFully(InputStream in, byte[] buffer) throws IOException {
        return readFully(in, buffer, 0, buffer.length);
    }

    public static int readFully(InputStream in, byte[] buffer, int offset, int length) throws IOException {
        int read = 0;
        int count;
        while (read < length) {
            count = in.read(buffer, offset + read, length - read);
            // End of stream ends the loop early, so the result can be short: a 10-byte request on
            // a 3-byte stream returns 3, and callers must check it.
            if (count < 0)
                break;
            read += count;
        }
        return read;
    }
    
    public static void writeBufTo(ByteArrayOutputStream buffer, OutputStream out) throws IOException {
        buffer.writeTo(out);
    }
}
