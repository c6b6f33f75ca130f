/*
 * Standard Base64 encoding and decoding with the JDK's basic encoder, without line breaks.
 */
package Utils;

import java.util.Base64;

public class Base64Utils {

	public static String base64Encode(byte[] bytes) {
		return Base64.getEncoder().encodeToString(bytes);
	}

	public static byte[] base64Decode(String text) {
		return Base64.getDecoder().decode(text);
	}
}
