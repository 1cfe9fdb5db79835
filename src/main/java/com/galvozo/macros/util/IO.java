/*
 * Reads whole streams into strings, byte arrays or line lists, and writes strings, bytes or lines
 * out. copy is the shared loop behind toString, moving bytes through a fixed buffer until the end
 * of the stream.
 */
package com.galvozo.macros.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Stream helpers. None of them closes a stream it is handed, except closeQuietly.
 */
public class IO {

	public static void closeQuietly(Closeable closeable) {
		// Only an IOException from close is swallowed, and other exceptions still propagate.
		try {
			if(closeable != null)
				closeable.close();
		}
		catch (IOException ignored) {
		}
	}

	public static String toString(InputStream is) throws IOException {
		return toString(is, Charset.defaultCharset());
	}

	public static String toString(InputStream is, Charset charset) throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		copy(is, os);
		// The whole stream is buffered in memory before decoding, so a multibyte character split
		// across reads still decodes as one character.
		return new String(os.toByteArray(), charset);
	}

	/**
	 * Reads exactly size bytes; a stream that ends sooner throws.
	 */
	public static byte[] toByteArray(InputStream is, long size) throws IOException {
		// The check keeps the int cast below from wrapping, and readNBytes stops early only at the
		// end of the stream, which the length check then reports.
		if(size > Integer.MAX_VALUE)
			throw new IOException("Size too large: " + size);
		byte[] bytes = is.readNBytes((int) size);
		if(bytes.length != size)
			throw new IOException("Unexpected read size: " + bytes.length + ", expected: " + size);
		return bytes;
	}

	public static List<String> readLines(InputStream is, Charset charset) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, charset));
		List<String> lines = new ArrayList<String>();
		String line;
		while((line = reader.readLine()) != null)
			lines.add(line);
		return lines;
	}

	public static void write(String data, OutputStream os, Charset charset) throws IOException {
		if(data != null)
			os.write(data.getBytes(charset));
	}

	public static void write(byte[] data, OutputStream os) throws IOException {
		if(data != null)
			os.write(data);
	}

	/**
	 * A null lineEnding stands for the system's line separator.
	 */
	public static void writeLines(Collection<?> lines, String lineEnding, OutputStream os, Charset charset) throws IOException {
		if(lines == null)
			return;
		if(lineEnding == null)
			lineEnding = System.lineSeparator();
		for(Object line : lines) {
			// A null entry still gets its line ending, so the output has one line per element.
			if(line != null)
				os.write(line.toString().getBytes(charset));
			os.write(lineEnding.getBytes(charset));
		}
	}

	public static long copy(InputStream is, OutputStream os) throws IOException {
		byte[] buffer = new byte[4096];
		long total = 0;
		int read;
		// read returns -1 only at the end of the stream, and total counts every byte written, e.g.
		// 10000 bytes take passes of 4096, 4096 and 1808.
		while(-1 != (read = is.read(buffer))) {
			os.write(buffer, 0, read);
			total += read;
		}
		return total;
	}

}
