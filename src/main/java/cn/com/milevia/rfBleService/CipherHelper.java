/*
 * Encrypts with AES in ECB mode without padding, so the data must be whole 16-byte blocks and the
 * key 16, 24 or 32 bytes long; any failure is rethrown unchecked as an IllegalStateException that
 * wraps the cause.
 */
package cn.com.milevia.rfBleService;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

// AES-128 block encryption of the 16-byte protocol frames.
class CipherHelper {

	public byte[] encrypt(byte[] data, byte[] key) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
			return cipher.doFinal(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
