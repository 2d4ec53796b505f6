/*
 * Turns randDev, phone, salt, code and payload bytes into fixed 16-byte arrays. buildParamFrame,
 * buildPhoneFrame and buildFrame copy their inputs to set positions around constant bytes, while
 * scramble and mixBytes compute each output byte from fixed input positions. No state is kept
 * between calls.
 */
package cn.com.milevia.rfBleService;

// Builds and scrambles the 16-byte protocol frames.
class FrameEncoder
{
    /**
     * Needs a payload of at least 16 bytes and a salt of at least 9. All arithmetic runs on
     * sign-extended ints and is cut back to a byte on store.
     */
    protected byte[] scramble(byte[] payload, byte[] salt)
    {
        byte[] scrambled = new byte[16];
        // The identity fill matters: later index lookups may read slots not yet assigned, and
        // those slots still hold their own index.
        for (int i = 0; i < 16; ++i)
        {
            scrambled[i] = (byte)i;
        }
        scrambled[0] = (byte)(salt[2] ^ (~payload[3] + payload[14]));
        scrambled[1] = (byte)((salt[7] << 3) ^ payload[1]);
        int indexSeed = (salt[7] + 185) ^ salt[6];
        // Example: salt[7]=0 and salt[6]=0 give 185, whose low nibble is 9, so payload[9] is used.
        int firstIndex = indexSeed & 0xF;
        scrambled[2] = (byte)(salt[1] ^ (~payload[firstIndex] + 42));
        scrambled[3] = (byte)(payload[11] ^ ((salt[6] & 0xFF) >> 1));
        scrambled[4] = (byte)(salt[5] ^ ((payload[15] & 0xFF) >> 5));
        // Only slots 0 to 4 are set at this point, so any firstIndex from 5 to 15 reads back its
        // own index and secondIndex becomes 0. For example, firstIndex 9 gives 9^9=0.
        int secondIndex = (scrambled[firstIndex] ^ firstIndex) & 0xF;
        scrambled[5] = (byte)((payload[2] << 3) | (~payload[8] + payload[secondIndex]));
        scrambled[6] = (byte)(salt[0] ^ (payload[10] & 0x9E));
        scrambled[7] = (byte)((payload[5] << 4) + salt[3] + 193);
        scrambled[8] = (byte)(salt[1] + ~salt[4] + payload[9]);
        // By Java precedence this is salt[4] & (payload[12] + 91).
        scrambled[9] = (byte)(salt[4] & payload[12] + 91);
        scrambled[10] = (byte)(salt[8] ^ salt[6] ^ payload[4]);
        scrambled[11] = (byte)(~salt[5] ^ (payload[2] + payload[7]));
        // By precedence the right side is (salt[8] & payload[6]). A secondIndex of 12 to 15 still
        // reads its initial value here, which selects payload[0].
        scrambled[12] = (byte)(payload[(scrambled[secondIndex] ^ secondIndex) & 0xF] ^ salt[8] & payload[6]);
        scrambled[13] = (byte)((~salt[4] + payload[9]) ^ payload[13]);
        scrambled[14] = (byte)((salt[7] << (payload[0] & 3)) + 55);
        scrambled[15] = (byte)(salt[8] ^ (payload[12] + 121));

        // The final pass adds the payload in reverse order, so scrambled[0] gains payload[15];
        // each sum wraps modulo 256.
        for (int i = 0; i < 16; ++i)
        {
            scrambled[i] += payload[15 - i];
        }
        return scrambled;
    }
    
    protected byte[] buildParamFrame(byte[] phone, byte[] randDev, byte code)
    {
        byte prefix[] = new byte[16];
        final byte header[] = { 76, 70 };
        // On null input, or on lengths other than 4 and 6, the method returns the array before any
        // byte of it is set.
        if (randDev == null || randDev.length != 4 || phone == null || phone.length != 6)
        {
            return prefix;
        }
        prefix[0] = header[0];
        prefix[1] = header[1];
        prefix[2] = randDev[0];
        prefix[3]  = randDev[1];
        prefix[4]  = randDev[2];
        prefix[5]  = randDev[3];
        prefix[6]  = phone[0];
        prefix[7]  = phone[1];
        prefix[8]  = phone[2];
        prefix[9]  = phone[3];
        prefix[10] = phone[4];
        prefix[11] = phone[5];
        prefix[12] = code;
        prefix[13] = 0;
        prefix[14] = 0;
        prefix[15] = 0;

        return prefix;
    }

    protected byte[] buildFrame(byte[] randDev, byte[] salt, byte code, byte[] payload)
    {
        byte[] frame = new byte[16];
        frame[0] = randDev[0];
        frame[1] = randDev[1];
        frame[2] = randDev[2];
        frame[3] = randDev[3];
        frame[4] = (byte)(salt[0] + salt[1]);
        frame[5] = (byte)(salt[2] + salt[3]);
        frame[6] = (byte)(salt[4] ^ salt[5]);
        frame[7] = salt[6];
        frame[8] = salt[7];
        frame[9] = salt[8];
        frame[10] = code;
        frame[11] = payload[0];
        frame[12] = payload[1];
        frame[13] = payload[2];
        frame[14] = payload[3];
        frame[15] = 0x01;

        return frame;
    }
    
    protected byte[] mixBytes(byte[] frame, byte[] payload)
    {
        // Needs a frame of 16 bytes and a payload of at least 4. Each output byte is one fixed
        // combination of inputs.
        byte[] mixed = new byte[16];
        mixed[0] = (byte)(frame[2] + 83);
        mixed[1] = (byte)(frame[7] ^ frame[10]);
        mixed[2] = frame[1];
        mixed[3] = (byte)(frame[9] ^ payload[3]);
        mixed[4] = (byte)~frame[0];
        mixed[5] = (byte)(frame[11] ^ payload[2]);
        mixed[6] = (byte)(payload[1] ^ frame[8]);
        mixed[7] = (byte)(frame[13] ^ frame[14]);
        mixed[8] = (byte)(38 + frame[14]);
        mixed[9] = (byte)(payload[0] + frame[6]);
        mixed[10] = (byte)(frame[3] + frame[2]);
        mixed[11] = frame[15];
        mixed[12] = (byte)(payload[3] + ~frame[4]);
        mixed[13] = (byte)(frame[10] + 135);
        mixed[14] = (byte)(payload[2] ^ frame[5]);
        mixed[15] = frame[12];

        return mixed;
    }

    protected byte[] buildPhoneFrame(byte[] phone, byte[] randDev)
    {
        // There are no null or length checks: phone needs 6 bytes and randDev 4, or an exception
        // is thrown.
        byte prefix[] = new byte[16];

        prefix[0] = 110;
        prefix[1] = (byte)132;
        prefix[2] =  (byte)114;
        prefix[3] =  (byte)106;
        prefix[4] = phone[0];
        prefix[5] = phone[1];
        prefix[6] = phone[2];
        prefix[7] = phone[3];
        prefix[8] = phone[4];
        prefix[9] = phone[5];
        prefix[10] = randDev[0];
        prefix[11] = randDev[1];
        prefix[12] = randDev[2];
        prefix[13] = randDev[3];
        prefix[14] = 0;
        prefix[15] = 0;
        
        return prefix;
    }
}
