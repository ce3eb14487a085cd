/*
 * Reads text lines from a byte stream through a fixed-size buffer, splitting on '\n' and dropping
 * a '\r' just before it. readLine scans the bytes between pos and end, refills through fillBuffer
 * when they run out, and gathers bytes across several refills when a line spans buffer boundaries.
 * close and readLine lock on the wrapped stream.
 */
package app.io;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

class LineReader implements Closeable {

	private final InputStream stream;

	private final Charset charset;

	/**
	 * Set to null by close, which makes a second close do nothing and makes readLine throw.
	 */
	private byte[] buf;

	private int pos;

	/**
	 * Index one past the last valid byte. It is set to -1 before a refill in the spanning-line
	 * loop, so hasReachedEnd reports true if that refill reaches end of stream.
	 */
	private int end;

	public LineReader(final InputStream stream, final Charset charset) {
		this(stream, 8192, charset);
	}

	/**
	 * Stream and charset must be non-null; a capacity below 1 is rejected.
	 */
	public LineReader(final InputStream stream, final int capacity, final Charset charset) {
		if (stream == null || charset == null) {
			throw new NullPointerException();
		}
		if (capacity <= 0) {
			throw new IllegalArgumentException("capacity <= 0");
		}
		if (!(charset.equals(IoUtils.SUPPORTED_CHARSET) )) {
			throw new IllegalArgumentException("Unsupported encoding");
		}

		this.stream = stream;
		this.charset = charset;
		buf = new byte[capacity];
	}

	/**
	 * Signals end of stream by throwing EOFException, so readLine never returns null.
	 */
	private void fillBuffer() throws IOException {
		int result = stream.read(buf, 0, buf.length);
		if (result == -1) {
			throw new EOFException();
		}
		pos = 0;
		end = result;
	}

	public boolean hasReachedEnd() {
		return end == -1;
	}

	@Override
	public void close() throws IOException {
		synchronized (stream) {
			if (buf != null) {
				buf = null;
				stream.close();
			}
		}
	}

	public String readLine() throws IOException {
		synchronized (stream) {
			if (buf == null) {
				throw new IOException("LineReader is closed");
			}

			if (pos >= end) {
				fillBuffer();
			}

			// Read more from the buffer.
			for (int i = pos; i != end; ++i) {
				if (buf[i] == '\n') {
					String res;
					// Example: bytes "ab\r\n" with pos 0 put the '\n' at i=3, so the length is
					// 3-1-0=2, the result is "ab", and pos becomes 4.
					if (i != pos && buf[i - 1] == '\r') {
						res = new String(buf, pos, i - 1 - pos, charset.name());
					} else {
						res = new String(buf, pos, i - pos, charset.name());
					}
					pos = i + 1;
					return res;
				}
			}

			// If we got here, then we don't have enough bytes in the buffer to return a complete
			// line.
			final ByteArrayOutputStream out = new ByteArrayOutputStream(end - pos + 80) {
				// The trailing '\r' is dropped here because in the spanning case it can sit in an
				// earlier buffer than the '\n'.
				@Override
				public String toString() {
					int length = count;
					if (length > 0 && buf[length - 1] == '\r') {
						length--;
					}
					try {
						return new String(buf, 0, length, charset.name());
					} catch (final UnsupportedEncodingException e) {
						throw new AssertionError(e);
					}
				}
			};

			for (;;) {
				out.write(buf, pos, end - pos);
				// Marks the end of the stream in case fillBuffer throws EOF.
				end = -1;

				fillBuffer();

				// Attempt to find the line end again.
				for (int i = pos; i != end; ++i) {
					if (buf[i] == '\n') {
						if (i != pos) {
							out.write(buf, pos, i - pos);
						}
						pos = i + 1;
						return out.toString();
					}
				}
			}
		}
	}
}
