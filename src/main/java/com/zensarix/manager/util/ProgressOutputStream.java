/*
 * A file output stream that counts the bytes passed through its two array write methods and
 * reports each such write to an optional listener, with running written, remaining and total
 * sizes. The total comes from the constructor and is used only to work out the remaining size.
 */
package com.zensarix.manager.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ProgressOutputStream extends FileOutputStream {

	public interface Transferred {
		void transferred(long writtenSize, long leftSize, long totalSize, long count);
	}

	/**
	 * May stay null, in which case writes are only counted; it can be set or replaced at any time.
	 */
	private Transferred listener;

	private long writtenSize;
	private long leftSize;
	private long totalSize;

	public ProgressOutputStream(File file, long size) throws FileNotFoundException {
		super(file);
		this.totalSize = size;
	}

	@Override
	public void write(byte[] buffer) throws IOException {
		super.write(buffer);
		writtenSize += buffer.length;
		// Example: with size 100, writing 30 bytes gives written 30, left 70, count 30; writing
		// past the given size makes left negative.
		leftSize = totalSize - writtenSize;
		if (listener != null) {
			listener.transferred(writtenSize, leftSize, totalSize, buffer.length);
		}
	}

	@Override
	public void write(byte[] buffer, int offset, int len) throws IOException {
		super.write(buffer, offset, len);
		writtenSize += len;
		leftSize = totalSize - writtenSize;
		if (listener != null) {
			listener.transferred(writtenSize, leftSize, totalSize, len);
		}
	}

	public void setListener(Transferred listener) {
		this.listener = listener;
	}

}
