/*
 * Builds a Base64 token from the device serial and the current time, encrypted with AES in CBC
 * mode with PKCS5 padding. generateToken hashes secretKey into key bytes. encryptAes takes the
 * first 16 of those bytes as both the AES key and the IV, and writes them in front of the
 * ciphertext. A failure in hashing or encryption makes the result null.
 */
package com.valmetra.utils;

import android.content.Context;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class TokenEncryptor {

    // password to key
    private static String secretKey = "";

    public static String generateToken(Context context){
        byte[] key = null;

        String secret = TokenEncryptor.secretKey;
        String serial = CommonUtils.getDeviceSerial(context);

        // The message is the serial, a colon and the current time in milliseconds, so tokens made
        // at different milliseconds differ.
        String message = serial + ":" + String.valueOf(System.currentTimeMillis());

        try {
            MessageDigest md = MessageDigest.getInstance("");
            md.update(secret.getBytes());

            key = md.digest();

        }catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }

        String result = null;
        // An exception during encryption is printed and leaves result null, and that null is what
        // gets returned.
        try {
            result = encryptAes(message, key);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }



    /**
     * Requires key to hold at least 16 bytes, or the copy throws. For a 15-byte message, PKCS5
     * padding gives 16 bytes of ciphertext, so the token is 32 bytes and encodes to 44 Base64
     * characters.
     */
    private static String encryptAes(String message, byte[] key) throws Exception {
        byte[] sk = new byte[16];
        System.arraycopy(key, 0, sk, 0, 16);

        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");

        SecretKeySpec ks = new SecretKeySpec(sk, "AES");
        IvParameterSpec iv = new IvParameterSpec(sk);

        c.init(Cipher.ENCRYPT_MODE, ks, iv);

        byte[] encrypted = c.doFinal(message.getBytes("UTF-8"));

        // concat old key before encrypted.
        byte[] token = new byte[sk.length + encrypted.length];
        System.arraycopy(sk, 0, token, 0, sk.length);
        System.arraycopy(encrypted, 0, token, sk.length, encrypted.length);

        // base64 encode
        String encoded = Base64.encodeToString(token, Base64.NO_WRAP);

        return encoded;
    }
}
