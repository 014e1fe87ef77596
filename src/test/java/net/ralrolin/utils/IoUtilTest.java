/*
 * Unit tests that IoUtil copies a stream completely, closes quietly and URL-encodes a path one
 * segment at a time.
 */
package net.ralrolin.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;

import org.junit.Test;

public class IoUtilTest {

	@Test
	public void copiesAndClosesQuietly() throws IOException {
		// One buffer length plus ten bytes forces copy past its first full buffer, and the nonzero
		// last byte shows the tail arrives.
		byte[] data = new byte[IoUtil.DEFAULT_BUFFER_SIZE + 10];
		data[data.length - 1] = 7;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals(data.length, IoUtil.copy(new ByteArrayInputStream(data), out));
		assertArrayEquals(data, out.toByteArray());

		IoUtil.safeClose(null);
		IoUtil.safeClose(new Closeable() {
			public void close() throws IOException {
				throw new IOException("close failed");
			}
		});
	}

	@Test
	public void encodesEachSegment() {
		// Spaces become '+' and slashes stay; the second case keeps leading, doubled and trailing
		// slashes while '&' becomes %26.
		assertEquals("a+b/c", IoUtil.encodeUri("a b/c"));
		assertEquals("/x//%26/", IoUtil.encodeUri("/x//&/"));
	}
}
