/*
 * Encrypts and decrypts byte arrays and Base64 text with AES in CBC mode, and decodes bytes as
 * UTF-8 or UTF-16. All operations share one static Cipher, key spec and IV spec. These are built
 * lazily by initCipher from the keyBytes of whichever call first finds the cipher unset. Every
 * method reports failure by returning null instead of throwing.
 */
package app.model;

import android.util.Base64;
import android.util.Log;

import app.settings.AppHelper;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class AesCipher {
    /**
     * Shared by all methods and built once; the key and IV specs both come from the same keyBytes
     * passed to initCipher.
     */
    private static Cipher cipher;
    private static SecretKeySpec keySpec;
    private static AlgorithmParameterSpec ivSpec;

    /**
     * Converts the key to UTF-8 and requires exactly 16 bytes, the AES-128 key size.
     * "abcdefghijklmnop" passes, but any non-ASCII character adds extra bytes and breaks the
     * check.
     */
    public static byte[] getKeyBytes(String key) {
        byte[] bytes = null;
        try {
            bytes = key.getBytes("UTF8");
        } catch (Exception e) {
        }
        if (bytes == null) {
            AppHelper.getInstance().crashWithMessage("key cannot be converted to bytes");
        }

        if (bytes.length != 16) {
            AppHelper.getInstance().crashWithMessage("key not 16 bytes");
        }
        return bytes;
    }

    /**
     * Returns null for null data, or when the cipher throws.
     */
    public static byte[] encrypt(byte[] data, byte[] keyBytes) {
        byte[] result = null;
        if (data == null) {
            return null;
        }
        if (cipher == null) {
            initCipher(keyBytes);
        }
        try {
            // Mode 1 is Cipher.ENCRYPT_MODE. Re-initialising on each call resets CBC to the IV, so
            // one call's output never depends on an earlier one.
            cipher.init(1, keySpec, ivSpec);
            result = cipher.doFinal(data);
        } catch (Exception e) {

        }
        return result;
    }

    public static String encryptText(String s, byte[] keyBytes) {
        return encryptTextOrEmpty(s, keyBytes, false);
    }

    /**
     * A null input gives null, or "" when returnEmptyIfNil is set. Otherwise the UTF-8 bytes are
     * encrypted and Base64 encoded, and any exception yields null.
     */
    public static String encryptTextOrEmpty(String s, byte[] keyBytes, boolean returnEmptyIfNil) {
        String result = null;
        if (s == null) {
            if (!returnEmptyIfNil) {
                return null;
            }
            return "";
        }
        if (cipher == null) {
            initCipher(keyBytes);
        }
        try {
            cipher.init(1, keySpec, ivSpec);
            byte[] bytes = s.getBytes("UTF-8");
            byte[] encryptedBytes = cipher.doFinal(bytes);
            // NO_WRAP keeps the output on one line. decryptText's Base64.DEFAULT decoding accepts
            // it.
            result = Base64.encodeToString(encryptedBytes, Base64.NO_WRAP);
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * Exceptions are swallowed here, so a later use of cipher can still find it null.
     */
    private static void initCipher(byte[] keyBytes) {
        try {
            // PKCS7 padding pads to the next 16-byte block. A 5-byte plaintext gives 16 bytes of
            // ciphertext, and a 16-byte one gives 32.
            cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            keySpec = new SecretKeySpec(keyBytes, "AES");
            ivSpec = new IvParameterSpec(keyBytes);
        } catch (Exception e) {
        }
    }
    /**
     * Java's "UTF-16" decoder reads a byte-order mark if there is one, otherwise it assumes
     * big-endian. It returns null if decoding throws.
     */
    public static String decodeUtf16(byte[] bytes) {
        String result = null;
        try {
            result = new String(bytes,"UTF-16"); 
        } catch (Exception e) {

        }
        return result;
    }

    public static String decodeUtf8(byte[] bytes) {
        String text = null;
        try {
            text = new String(bytes,"UTF-8");
        } catch (Exception e) {

        }
        return text;
    }

    /**
     * Mode 2 is Cipher.DECRYPT_MODE. A wrong key or damaged padding makes doFinal throw, which is
     * logged and returns null.
     */
    public static byte[] decrypt(byte[] data, byte[] keyBytes) {
        byte[] result = null;
        if (data == null) {
            return null;
        }
        if (cipher == null) {
            initCipher(keyBytes);
        }
        try {
            cipher.init(2, keySpec, ivSpec);
            result = cipher.doFinal(data);
        } catch (Exception e) {
            Log.w("AesCipher", "decrypt failed", e);
        }
        return result;
    }

    //
    // Decrypts strings using AES
    //
    public static String decryptText(String data, byte[] keyBytes) {
        String result = null;

        if (data == null) {
            return null;
        }
        if (cipher == null) {
            initCipher(keyBytes);
        }

        try {
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            // Reverses encryptTextOrEmpty: first Base64, then AES, then UTF-8.
            result = new String (cipher.doFinal(Base64.decode(data, Base64.DEFAULT)),"UTF-8");
        } catch (Exception e) {
            Log.w("AesCipher", "decryptText failed", e);
        }
        return result;
    }
}
