package base.shared.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Hashing helpers shared by the SDK. */
public final class SdkUtil {

	/** Returns the 16-byte MD5 digest of the data. */
	public static byte[] md5(byte[] data) {
		try {
			return MessageDigest.getInstance("MD5").digest(data);
		} catch (NoSuchAlgorithmException e) {
			// Java platforms must provide MD5, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}

	/** Returns the first 8 bytes of the MD5 of the UTF-8 string, as a big-endian long. */
	public static long packageHash(String s) {
		// Bytes 0 to 7 of the digest form the long, byte 0 most significant, so the result may be
		// negative.
		return ByteBuffer.wrap(md5(s.getBytes(StandardCharsets.UTF_8))).getLong();
	}
}
