package rallemex.common.security;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the data the server keeps on disk (AES/GCM): the result is the 12 bytes IV followed
 * by the encrypted data; the text form is its base 64.
 */
public class AESCryptoEncoder {

    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private final SecretKeySpec key;

    public AESCryptoEncoder() {
        try {
            final byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest("rallemex.common.security.AESCryptoEncoder".getBytes(StandardCharsets.UTF_8));
            this.key = new SecretKeySpec(digest, 0, 16, "AES");
        } catch (GeneralSecurityException ex) {
            throw new RuntimeException("AES setup error", ex);
        }
    }

    /**
     * A fresh random IV is drawn on each call, so the same data never encrypts to the same bytes.
     * The output is 12 + data length + 16 tag bytes, e.g. 5 bytes give 33.
     */
    public byte[] encrypt(final byte[] data) {
        try {
            final byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            final byte[] encrypted = cipher.doFinal(data);
            return ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array();
        } catch (GeneralSecurityException ex) {
            throw new RuntimeException("AES encryption error", ex);
        }
    }

    public byte[] decrypt(final byte[] data) {
        try {
            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The IV is taken from the first 12 bytes of the input. The input must be at least 12
            // + 16 bytes long.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
            // A wrong tag (changed data or another key) raises AEADBadTagException, which is
            // wrapped in a RuntimeException below.
            return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        } catch (GeneralSecurityException ex) {
            throw new RuntimeException("AES decryption error", ex);
        }
    }

    public String decrypt(final String text) {
        // trim drops surrounding whitespace such as a trailing newline from a file. Invalid base
        // 64 throws IllegalArgumentException, which is not wrapped.
        return new String(decrypt(Base64.getDecoder().decode(text.trim())), StandardCharsets.UTF_8);
    }
}
