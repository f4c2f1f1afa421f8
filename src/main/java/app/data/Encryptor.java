/*
 * Seals and opens text with one AES key fixed at construction. Every encrypt draws a fresh random
 * IV, so sealing the same text twice gives different output. decryptBytes is the shared opening
 * path and returns raw bytes for PayloadCipher, while decrypt adds UTF-8 decoding.
 */
package app.data;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM with a key derived from a text key (SHA-256 of its UTF-8 bytes). A sealed value is
 * Base64 (no line breaks) of a 12-byte IV followed by the ciphertext and its tag.
 */
public class Encryptor {
    private final SecretKeySpec key;

    public Encryptor(String key) throws GeneralSecurityException {
        this.key = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), "AES");
    }

    public String encrypt(String plain) throws GeneralSecurityException {
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        // The 16-byte tag ends sealed, so a 5-byte text gives 12 + 5 + 16 = 33 bytes, or 44 Base64
        // characters.
        byte[] out = Arrays.copyOf(iv, iv.length + sealed.length);
        System.arraycopy(sealed, 0, out, iv.length, sealed.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public String decrypt(String sealed) throws GeneralSecurityException {
        return new String(decryptBytes(sealed), StandardCharsets.UTF_8);
    }

    byte[] decryptBytes(String sealed) throws GeneralSecurityException {
        byte[] in = Base64.decode(sealed, Base64.NO_WRAP);
        // A value shorter than the IV is refused outright; one too short to hold the tag, or with
        // a wrong key or altered bytes, fails the tag check in doFinal with a
        // GeneralSecurityException.
        if (in.length < 12) throw new GeneralSecurityException("sealed value too short");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, in, 0, 12));
        return cipher.doFinal(in, 12, in.length - 12);
    }
}
