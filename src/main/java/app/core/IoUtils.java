/*
 * Reads a stream to its end into a byte array, and closes streams while ignoring IOException.
 */
package app.core;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public final class IoUtils {

	public static byte[] readFully(InputStream inputStream) throws IOException {
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream();
			byte[] temp = new byte[8192];
			int size;
			// Reads 8 KB chunks until read returns -1; the input stream itself is left open.
			while ((size = inputStream.read(temp)) != -1) {
				baos.write(temp, 0, size);
			}
			return baos.toByteArray();
		} finally {
			closeQuietly(baos);
		}
	}

	public static void closeQuietly(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				// Ignore
			}
		}
	}
}
