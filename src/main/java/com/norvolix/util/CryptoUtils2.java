/*
 * Decrypts Base64 text encrypted with AES-CBC under a password, and hashes strings to hexadecimal
 * MD5. decrypt chains base64Decode, normalizeKey and aesDecrypt, and catches every failure so that
 * it ends as null. Both directions of String and byte conversion use the platform default charset.
 */
package com.norvolix.util;

import android.util.Base64;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils2 {

    public static String decrypt (String pass, String content) {
        byte[] plainText = null;
        try {
            // The password bytes also serve as the 16-byte CBC IV, so only a password of exactly
            // 16 bytes can decode. Any other length, a null password or malformed Base64 throws
            // inside this try and yields null.
            plainText = CryptoUtils2.aesDecrypt (CryptoUtils2.normalizeKey (pass.getBytes ()), CryptoUtils2.base64Decode (content));
        }
        catch (Exception e) {
            e.printStackTrace ();
        }
        // A wrong password or damaged input gives null
        return plainText != null ? new String (plainText) : null;
    }

    // The key bytes double as the IV
    private static byte[] aesDecrypt (final byte[] keyBytes, final byte[] ciphertext) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        final SecretKeySpec key = new SecretKeySpec (keyBytes, "AES");
        final Cipher cipher = Cipher.getInstance ("AES/CBC/PKCS5Padding");
        cipher.init (Cipher.DECRYPT_MODE, key, new IvParameterSpec (keyBytes));
        return cipher.doFinal (ciphertext);
    }

    public static byte[] base64Decode (final String base64) {
        // DEFAULT tolerates line breaks; malformed input throws IllegalArgumentException, which
        // decrypt catches.
        return Base64.decode (base64, Base64.DEFAULT);
    }

    private static byte[] normalizeKey (final byte[] keyBytes) {
        // getEncoded returns the same bytes, so the length and content are unchanged; an empty
        // array makes SecretKeySpec throw.
        return new SecretKeySpec (keyBytes, "AES").getEncoded ();
    }

    public static String md5 (String s) {
        BigInteger bigInt = null;
        try {
            MessageDigest digest = MessageDigest.getInstance ("MD5");
            digest.update (s.getBytes ());
            byte[] messageDigest = digest.digest ();
            // Signum 1 keeps the number positive, and %032x restores leading zeros, so a digest
            // starting with byte 0x0a still prints as 32 hex digits.
            bigInt = new BigInteger (1, messageDigest);
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace ();
        }
        // Null only when the platform offers no MD5.
        if (bigInt == null) return null;
        return String.format ("%032x", bigInt);
    }
}
