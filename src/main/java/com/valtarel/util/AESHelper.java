package com.valtarel.util;

import android.util.Base64;

import com.valtarel.paid.SailGribApp;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (CBC, PKCS5 padding) of a string for storing it in the preferences: the key is the SHA-256
 * of the app's salt, a random IV leads the cipher text, and the result is Base64 text.
 */
public class AESHelper {

    public static String encrypt(String clear) throws Exception {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
        byte[] crypt = cipher.doFinal(clear.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[iv.length + crypt.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(crypt, 0, out, iv.length, crypt.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    private static SecretKeySpec key() throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(SailGribApp.getSalt().getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest, "AES");
    }
}
