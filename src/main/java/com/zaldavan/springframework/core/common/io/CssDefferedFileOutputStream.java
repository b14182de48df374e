/*
 * Buffers written bytes in memory until a write would push the total past the threshold. It then
 * copies the buffer into a temp file, and all later writes go there; byteCount counts every byte
 * either way.
 */
package com.zaldavan.springframework.core.common.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 输出流：数据不超过阈值时保存在内存中，超过后转存到临时文件。
 * getInputStream() 在 close() 之前读取已写入的数据，close() 释放内存并删除临时文件。
 */
public class CssDefferedFileOutputStream extends OutputStream {

	private final int threshold;

	private ByteArrayOutputStream memory = new ByteArrayOutputStream();

	private File file;

	private OutputStream out = memory;

	private long byteCount;

	private InputStream in;

	public CssDefferedFileOutputStream(int threshold) {
		this.threshold = threshold;
	}

	@Override
	public void write(int b) throws IOException {
		write(new byte[] { (byte) b }, 0, 1);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		// Switches at most once, on the first write whose total would exceed the threshold: with
		// threshold 10, writing 4 and then 7 bytes spills at the second write (4+7=11>10).
		if (file == null && byteCount + len > threshold) {
			file = File.createTempFile("css-deffered-", ".tmp");
			out = new FileOutputStream(file);
			memory.writeTo(out);
			// After its bytes are copied the memory buffer is dropped, so later writes and
			// getInputStream use the file only.
			memory = null;
		}
		out.write(b, off, len);
		byteCount += len;
	}

	@Override
	public void flush() throws IOException {
		out.flush();
	}

	public long getByteCount() {
		return byteCount;
	}

	public InputStream getInputStream() throws IOException {
		if (file == null) {
			return new ByteArrayInputStream(memory.toByteArray());
		}
		// Flushes so that the new file reader sees bytes still held in the output stream.
		out.flush();
		in = new FileInputStream(file);
		return in;
	}

	@Override
	public void close() throws IOException {
		memory = null;
		if (file != null) {
			if (in != null) {
				in.close();
			}
			out.close();
			file.delete();
			file = null;
		}
	}
}
