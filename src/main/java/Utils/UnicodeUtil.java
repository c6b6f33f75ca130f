package Utils;

import java.io.UnsupportedEncodingException;

public class UnicodeUtil {

	/**
	 * Decodes the bytes honouring their byte-order mark (UTF-8 without one) and returns
	 * them in the given encoding with that encoding's byte-order mark in front.
	 */
	public static byte[] convert(byte[] bytes, String encoding) throws UnsupportedEncodingException {
		String text;
		if (bytes.length >= 2 && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xFE) {
			text = new String(bytes, 2, bytes.length - 2, "UTF-16LE");
		} else if (bytes.length >= 2 && (bytes[0] & 0xFF) == 0xFE && (bytes[1] & 0xFF) == 0xFF) {
			text = new String(bytes, 2, bytes.length - 2, "UTF-16BE");
		} else if (bytes.length >= 3 && (bytes[0] & 0xFF) == 0xEF && (bytes[1] & 0xFF) == 0xBB && (bytes[2] & 0xFF) == 0xBF) {
			text = new String(bytes, 3, bytes.length - 3, "UTF-8");
		} else {
			text = new String(bytes, "UTF-8");
		}
		return ("\uFEFF" + text).getBytes(encoding);
	}
}
