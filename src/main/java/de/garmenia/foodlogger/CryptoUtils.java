/*
 * Static helpers that turn text into UTF-8 Base64 and back, and that decrypt a hex-encoded AES
 * ciphertext with a key derived from a password. decrypt chains the private steps: the password
 * bytes go through deriveKey, the hex string goes through hexToBytes, and both go into aesDecrypt,
 * whose plain bytes become the returned string.
 */
package de.garmenia.foodlogger;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

class CryptoUtils {
    CryptoUtils() {
    }

    /**
     * If UTF-8 encoding fails, the empty array stays and the result is the Base64 of no bytes.
     * Flag 0 is Base64.DEFAULT.
     */
    public static String encodeBase64(String p_string) {
        byte[] baTemp = new byte[0];
        try {
            baTemp = p_string.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return Base64.encodeToString(baTemp, 0);
    }

    /**
     * getBytes() here and new String() below both use the platform default charset, unlike the
     * explicit UTF-8 in the Base64 helpers, so the encrypting side must produce bytes in that same
     * charset.
     */
    public static String decrypt(String p_password, String p_strEncryptedString) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] dataToSend = p_password.getBytes();
        byte[] baDecryptedString = aesDecrypt(deriveKey(dataToSend), hexToBytes(p_strEncryptedString));
        return new String(baDecryptedString);
    }

    /**
     * An MD5 digest is always 16 bytes, so whatever the password length, the result is a 128-bit
     * AES key.
     */
    private static byte[] deriveKey(byte[] p_data) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(p_data);
        byte[] digest = md.digest();
        return new SecretKeySpec(digest, "AES").getEncoded();
    }

    private static byte[] aesDecrypt(byte[] p_key, byte[] p_cipher) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec x = new SecretKeySpec(p_key, "AES");
        // The bare "AES" transformation leaves mode and padding to the provider's default, so the
        // ciphertext must have been produced with the same default. Mode 2 passed to init is
        // Cipher.DECRYPT_MODE.
        Cipher c = Cipher.getInstance("AES");
        c.init(2, x);
        return c.doFinal(p_cipher);
    }

    public static String decodeBase64(String p_string) {
        byte[] baTemp = Base64.decode(p_string, 0);
        String decoded = "";
        try {
            decoded = new String(baTemp,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return decoded;
    }

    /**
     * Reads two hex digits per byte and drops an odd trailing character. For example, "0aff" gives
     * {10, -1}, because 255 narrows to byte -1. A non-hex pair throws NumberFormatException.
     */
    private static byte[] hexToBytes(String p_string) {
        int len = p_string.length() / 2;
        byte[] rval = new byte[len];
        for (int i = 0; i < len; i++) {
            rval[i] = Integer.valueOf(p_string.substring(i * 2, (i * 2) + 2), 16).byteValue();
        }
        return rval;
    }
}
