/*
 * A keyboard passes each key through getMappedValue and insertMappedValue and edits the buffer
 * with deleteCharacter and clearAllCharacters. setServerRandom, setKeyAlgType and setMatchReg
 * configure the instance before getEncryptedValue or getEncryptedClientRandom build their hex
 * output. Both outputs dispatch on keyAlgType through the private digest and encrypt helpers,
 * which turn every failure into a CodeException with one of the fixed codes. The whole state,
 * meaning mask, buffer, count, both randoms, regex and algorithm, lives in this one instance, and
 * the Parcelable methods write and restore all of it in one fixed order.
 */
package com.lorvatix.mobile.sipcryptor;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import com.lorvatix.mobile.log.CodeException;
import com.lorvatix.mobile.sipkeyboard.SipParams;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.util.encoders.Hex;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.crypto.Cipher;

/**
 * 输入内容的保管与加密.
 * <p>
 * 输入的字符只以映射后的值保存(字符与本实例的随机掩码异或), 不保存明文字符串; 只有在计算结果,
 * 校验正则或比较输入时才临时还原到字符数组中, 用完即清零.
 * <p>
 * 结果: 记 M = 服务器随机数(UTF-8) || 输入内容(UTF-8).
 * <ul>
 * <li>OUTPUT_VALUE_ORIGINAL: 用服务器公钥加密M(SM2为C1C3C2格式, RSA为PKCS#1 v1.5填充), 十六进制输出;</li>
 * <li>OUTPUT_VALUE_HASH: M的摘要(SM2时为SM3, RSA时为SHA-256), 十六进制输出.</li>
 * </ul>
 * 客户端随机数(16字节)用同一服务器公钥加密后十六进制输出.
 */
public class SipCryptor implements Parcelable {

    /**
     * 服务器的SM2公钥(sm2p256v1曲线上的非压缩点, 十六进制). SipParams不带公钥, 所以由这里提供;
     * 对应的私钥由服务器一方保管.
     */
    public static final String SERVER_SM2_PUBLIC_KEY =
            "04c3c9bf6ce0282b063023ba5b37f83447dde5da0469f050f03ab3cd7ea384a4b8"
                    + "0b7333a3d58ea73b69a8e6890a60b65311df6d43f99424fafdeb362d7439b1b7";

    /**
     * 服务器的RSA公钥(2048位, X.509 SubjectPublicKeyInfo, base64). 对应的私钥由服务器一方保管.
     */
    public static final String SERVER_RSA_PUBLIC_KEY =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAwmukpISB3ycdg6uAv+1jOkblnDB1dlHMgTAJHDsVE/hk"
                    + "LwNO/XzkoFj7riudhz1/ui5zyePKuE8kDHKbEFpKdq8N4eyX5157SNtltjUdKC2RSn7pWCT7MuFr/WaEvOCP"
                    + "YxSF5vVESQLUn68VNNr61xP1SHHUbrzyI1nd/MXpLqkXdCBTm1MK7JEqlVbkrBfupxbty+FfDCHRaik73FSY"
                    + "cnU0iuPPUeO12hN94t+FBsSdoMWLtoGvq8N6MtiKGYobAxKA0tUndo6aJM9oPTw1KeU4xFFtaanacaAzFueS"
                    + "NIgSJD8UPocOj8g2NP17ANk6us9s8InngGs2zjXUs9kmjwIDAQAB";

    /**
     * 错误码
     */
    private static final int ERROR_INVALID_CHARACTER = -1342111736;  // 不是单个字符
    private static final int ERROR_NO_CHARACTER = -1342111735;  // 没有可删除的字符
    private static final int ERROR_INVALID_REGEX = -1342111734;  // 正则表达式错误
    private static final int ERROR_INVALID_OUTPUT_TYPE = -1342111733;  // 输出类型错误
    private static final int ERROR_INVALID_CIPHER_TYPE = -1342111732;  // 算法类型错误
    private static final int ERROR_ENCRYPT = -1342111731;  // 加密失败

    /**
     * Byte length of the client random drawn in the constructor.
     */
    private static final int CLIENT_RANDOM_LENGTH = 16;

    /**
     * Shared by the constructor and by both encryption paths as their source of randomness.
     */
    private final SecureRandom secureRandom = new SecureRandom();
    /**
     * 字符映射掩码
     */
    private final int mask;
    /**
     * 映射后的输入字符
     */
    private int[] mappedValues = new int[16];
    /**
     * Number of valid entries in mappedValues; delete, clear and array growth keep every slot from
     * count onward at zero.
     */
    private int count = 0;
    private final byte[] clientRandom;
    /**
     * Kept non-null (empty by default, null mapped to "" by the setter and by destroy), so
     * message() can call getBytes without a check.
     */
    private String serverRandom = "";
    private String matchReg;
    /**
     * SM2 unless setKeyAlgType or a parcel sets something else.
     */
    private int keyAlgType = SipParams.CIPHER_SM2;

    /**
     * Each instance draws its own mask and client random, so two instances store the same
     * character as different values.
     */
    private SipCryptor() {
        mask = secureRandom.nextInt();
        clientRandom = new byte[CLIENT_RANDOM_LENGTH];
        secureRandom.nextBytes(clientRandom);
    }

    /**
     * 新建一个保管器, 带新的映射掩码和客户端随机数
     */
    public static SipCryptor createInstance(Context context) {
        return new SipCryptor();
    }

    /**
     * 把按键文字(一个字符)映射成保存用的值
     */
    public int getMappedValue(String character) throws CodeException {
        if (character == null || character.length() != 1) {
            throw new CodeException(ERROR_INVALID_CHARACTER, "not a single character");
        }
        // XOR with the mask is its own inverse: with mask 0x12345678, 'a' (0x61) is stored as
        // 0x12345619, and XOR with the mask again gives back 0x61.
        return character.charAt(0) ^ mask;
    }

    /**
     * 追加一个映射后的字符
     */
    public void insertMappedValue(int mappedValue) {
        // Growth doubles the capacity: the 17th insert into the initial 16 slots moves the values
        // to a 32-slot array.
        if (count == mappedValues.length) {
            int[] larger = Arrays.copyOf(mappedValues, count * 2);
            // The old array is zeroed before it is dropped, so no copy of the mapped values is
            // left behind in it.
            Arrays.fill(mappedValues, 0);
            mappedValues = larger;
        }
        mappedValues[count++] = mappedValue;
    }

    /**
     * 删除最后一个字符
     */
    public void deleteCharacter() throws CodeException {
        if (count == 0) {
            throw new CodeException(ERROR_NO_CHARACTER, "no character to delete");
        }
        // The freed slot is zeroed as well as uncounted, keeping the rule that slots from count
        // onward hold zero.
        mappedValues[--count] = 0;
    }

    /**
     * 清空所有字符
     */
    public void clearAllCharacters() {
        Arrays.fill(mappedValues, 0);
        count = 0;
    }

    public void setServerRandom(String serverRandom) {
        this.serverRandom = serverRandom == null ? "" : serverRandom;
    }

    /**
     * 设置算法: SipParams.CIPHER_SM2 或 SipParams.CIPHER_RSA
     */
    public void setKeyAlgType(int keyAlgType) {
        // Not validated here; an unknown type fails only later, in digest or encrypt, with
        // ERROR_INVALID_CIPHER_TYPE.
        this.keyAlgType = keyAlgType;
    }

    /**
     * 设置整体校验的正则表达式, null表示不校验
     */
    public void setMatchReg(String matchReg) throws CodeException {
        if (matchReg != null) {
            // Compiling first means an invalid expression throws before assignment, so the
            // previously set expression stays in force.
            compile(matchReg);
        }
        this.matchReg = matchReg;
    }

    /**
     * 输入内容是否整体匹配正则表达式; regex为null时用setMatchReg设置的表达式
     */
    public boolean checkCharactersMatchReg(String regex) throws CodeException {
        // An explicit regex takes precedence over the stored one; with neither set, any input,
        // including an empty one, passes.
        String expression = regex != null ? regex : matchReg;
        if (expression == null) {
            return true;
        }
        Pattern pattern = compile(expression);
        char[] characters = plainCharacters();
        try {
            // matches() requires the whole input to fit the pattern, not just a part of it;
            // wrapping the char array avoids building a String, and the finally block wipes the
            // array even when matching throws.
            return pattern.matcher(CharBuffer.wrap(characters)).matches();
        } finally {
            Arrays.fill(characters, '\0');
        }
    }

    /**
     * 两个保管器中的输入内容是否相同; another为null时返回false
     */
    public boolean checkInputValueMatch(SipCryptor another) {
        // A length difference is settled without decoding anything; a null other instance also
        // gives false.
        if (another == null || another.count != count) {
            return false;
        }
        boolean match = true;
        // The loop visits every position even after a mismatch, so the time taken does not depend
        // on where the first difference lies.
        for (int i = 0; i < count; i++) {
            // Each side is unmasked with its own mask, because the two instances store equal
            // characters as different values.
            if ((mappedValues[i] ^ mask) != (another.mappedValues[i] ^ another.mask)) {
                match = false;
            }
        }
        return match;
    }

    /**
     * 输入内容的结果, 十六进制
     *
     * @param outputValueType SipParams.OUTPUT_VALUE_HASH 或 SipParams.OUTPUT_VALUE_ORIGINAL
     */
    public String getEncryptedValue(int outputValueType) throws CodeException {
        // The type is checked before the message is built, so an invalid type never decodes the
        // input.
        if (outputValueType != SipParams.OUTPUT_VALUE_HASH && outputValueType != SipParams.OUTPUT_VALUE_ORIGINAL) {
            throw new CodeException(ERROR_INVALID_OUTPUT_TYPE, "invalid output value type: " + outputValueType);
        }
        // The assembled message is wiped in the finally block whether hashing or encryption
        // succeeds or throws.
        byte[] message = message();
        try {
            if (outputValueType == SipParams.OUTPUT_VALUE_HASH) {
                return Hex.toHexString(digest(message));
            }
            return Hex.toHexString(encrypt(message));
        } finally {
            Arrays.fill(message, (byte) 0);
        }
    }

    /**
     * 用服务器公钥加密的客户端随机数, 十六进制
     */
    public String getEncryptedClientRandom() throws CodeException {
        // With SM2 the C1C3C2 output is a 65-byte point, a 32-byte SM3 hash and the data, so the
        // 16-byte random gives 113 bytes, or 226 hex characters.
        return Hex.toHexString(encrypt(clientRandom));
    }

    /**
     * 清除全部数据
     */
    public void destroy() {
        // Only data is cleared; the mask and algorithm type stay as they were.
        clearAllCharacters();
        Arrays.fill(clientRandom, (byte) 0);
        serverRandom = "";
        matchReg = null;
    }

    /**
     * 服务器随机数 || 输入内容, UTF-8
     */
    private byte[] message() {
        byte[] random = serverRandom.getBytes(StandardCharsets.UTF_8);
        char[] characters = plainCharacters();
        // For server random "ab" and input "12", the message is the four bytes of "ab12";
        // multi-byte UTF-8 characters lengthen it accordingly.
        ByteBuffer input = StandardCharsets.UTF_8.encode(CharBuffer.wrap(characters));
        // The decoded characters are wiped as soon as they have been encoded.
        Arrays.fill(characters, '\0');
        // remaining() is the encoded length, which can be less than the encoder's backing array,
        // so only that many bytes are copied.
        byte[] message = new byte[random.length + input.remaining()];
        System.arraycopy(random, 0, message, 0, random.length);
        input.get(message, random.length, input.remaining());
        // The encoder's backing array still holds the input bytes, so it is zeroed once the copy
        // is made.
        if (input.hasArray()) {
            Arrays.fill(input.array(), (byte) 0);
        }
        return message;
    }

    private char[] plainCharacters() {
        char[] characters = new char[count];
        for (int i = 0; i < count; i++) {
            // Recovers each character by XOR with the mask; the cast keeps the low 16 bits, which
            // hold the original char.
            characters[i] = (char) (mappedValues[i] ^ mask);
        }
        return characters;
    }

    private byte[] digest(byte[] data) throws CodeException {
        // Both branches yield 32 bytes, so the hash output is always 64 hex characters.
        if (keyAlgType == SipParams.CIPHER_SM2) {
            SM3Digest sm3 = new SM3Digest();
            sm3.update(data, 0, data.length);
            byte[] out = new byte[sm3.getDigestSize()];
            sm3.doFinal(out, 0);
            return out;
        } else if (keyAlgType == SipParams.CIPHER_RSA) {
            try {
                return MessageDigest.getInstance("SHA-256").digest(data);
            } catch (Exception e) {
                throw new CodeException(ERROR_ENCRYPT, "SHA-256: " + e.getMessage());
            }
        }
        // Reached for any keyAlgType other than the two supported constants.
        throw new CodeException(ERROR_INVALID_CIPHER_TYPE, "invalid cipher type: " + keyAlgType);
    }

    private byte[] encrypt(byte[] data) throws CodeException {
        if (keyAlgType == SipParams.CIPHER_SM2) {
            try {
                // The curve parameters and public key are rebuilt on every call; nothing is cached
                // between calls.
                X9ECParameters curve = GMNamedCurves.getByName("sm2p256v1");
                ECDomainParameters domain = new ECDomainParameters(curve.getCurve(), curve.getG(), curve.getN(),
                        curve.getH());
                ECPublicKeyParameters publicKey = new ECPublicKeyParameters(
                        curve.getCurve().decodePoint(Hex.decode(SERVER_SM2_PUBLIC_KEY)), domain);
                SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
                engine.init(true, new ParametersWithRandom(publicKey, secureRandom));
                // The ciphertext is 97 bytes longer than the data: a 65-byte uncompressed point
                // plus a 32-byte SM3 value.
                return engine.processBlock(data, 0, data.length);
            } catch (Exception e) {
                throw new CodeException(ERROR_ENCRYPT, "SM2: " + e.getMessage());
            }
        } else if (keyAlgType == SipParams.CIPHER_RSA) {
            try {
                PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(
                        new X509EncodedKeySpec(Base64.decode(SERVER_RSA_PUBLIC_KEY, Base64.DEFAULT)));
                // PKCS#1 v1.5 limits the plaintext to the key's byte length minus 11, so a longer
                // server random plus input fails and surfaces as ERROR_ENCRYPT.
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.ENCRYPT_MODE, publicKey, secureRandom);
                return cipher.doFinal(data);
            } catch (Exception e) {
                throw new CodeException(ERROR_ENCRYPT, "RSA: " + e.getMessage());
            }
        }
        throw new CodeException(ERROR_INVALID_CIPHER_TYPE, "invalid cipher type: " + keyAlgType);
    }

    private static Pattern compile(String regex) throws CodeException {
        try {
            return Pattern.compile(regex);
        } catch (PatternSyntaxException e) {
            // Compile errors become ERROR_INVALID_REGEX so callers see a single exception type.
            throw new CodeException(ERROR_INVALID_REGEX, "invalid regex: " + e.getMessage());
        }
    }

    /* ---------------- Parcelable ---------------- */

    protected SipCryptor(Parcel in) {
        // Reads must follow writeToParcel's order exactly: mask, count, values, client random,
        // server random, regex, algorithm.
        mask = in.readInt();
        count = in.readInt();
        // Capacity is at least 16, so the doubling in insertMappedValue never starts from an empty
        // array.
        mappedValues = new int[Math.max(16, count)];
        int[] stored = in.createIntArray();
        System.arraycopy(stored, 0, mappedValues, 0, count);
        // The temporary array from the parcel is wiped once its values have been copied.
        Arrays.fill(stored, 0);
        clientRandom = in.createByteArray();
        serverRandom = in.readString();
        matchReg = in.readString();
        keyAlgType = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mask);
        dest.writeInt(count);
        // Only the first count values are written, and the temporary copy is wiped after writing.
        int[] stored = Arrays.copyOf(mappedValues, count);
        dest.writeIntArray(stored);
        Arrays.fill(stored, 0);
        dest.writeByteArray(clientRandom);
        dest.writeString(serverRandom);
        dest.writeString(matchReg);
        dest.writeInt(keyAlgType);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    /**
     * Android uses CREATOR to rebuild instances through the protected Parcel constructor.
     */
    public static final Creator<SipCryptor> CREATOR = new Creator<SipCryptor>() {
        @Override
        public SipCryptor createFromParcel(Parcel in) {
            return new SipCryptor(in);
        }

        @Override
        public SipCryptor[] newArray(int size) {
            return new SipCryptor[size];
        }
    };
}
