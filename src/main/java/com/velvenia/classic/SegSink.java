/*
 * Passes each write straight to a FileOutputStream while n totals the bytes written, so callers
 * can read a segment's size after writing it.
 */
package com.velvenia.classic;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Пишет сегмент в файл и считает записанные байты (n). */
final class SegSink extends OutputStream {
	private final FileOutputStream fo;
	/**
	 * Never reset; counts every byte since construction, adding len per array write.
	 */
	long n;
	SegSink(File f) throws IOException { fo = new FileOutputStream(f); }
	public void write(int b) throws IOException { fo.write(b); n++; }
	public void write(byte[] b, int off, int len) throws IOException { fo.write(b, off, len); n += len; }
	public void close() throws IOException { fo.close(); }
}
