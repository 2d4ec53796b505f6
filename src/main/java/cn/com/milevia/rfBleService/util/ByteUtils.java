/*
 * Converts bytes to uppercase hex, two digits each; masking with 0xFF stops sign extension, so
 * {0x0A, (byte) 0xFF} becomes "0AFF".
 */
package cn.com.milevia.rfBleService.util;

public class ByteUtils {

	public static String byte2HexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}
}
