/*
 * Encrypts and decrypts strings with a fixed key built from a string constant, using a new Cipher
 * for each call. Plain text is handled as UTF-8 and ciphertext as Base64 without line breaks. Any
 * failure, including null input, bad Base64 or a padding error on decryption, is rethrown as
 * IllegalStateException, so callers see no checked exception.
 */
package com.renvizo.xmej.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加解密：AES/ECB/PKCS5Padding，密文以Base64(NO_WRAP)传输，与服务端一致
 */
public class AESUtil {

    private static final String KEY = "xmejPandaEHome16";
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    public static String encrypt(String content) {
        try {
            return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(content.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException("encrypt failed", e);
        }
    }

    public static String decrypt(String content) {
        try {
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(content, Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException("decrypt failed", e);
        }
    }

    /**
     * A new Cipher is created on every call, so concurrent callers never share Cipher state. AES
     * accepts only 16, 24 or 32 key bytes, so changing KEY to another length makes init fail.
     */
    private static Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"));
        return cipher;
    }
}
