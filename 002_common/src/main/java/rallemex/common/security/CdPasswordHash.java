package rallemex.common.security;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Hashes the passwords of the users (PBKDF2 with HMAC SHA-256 and a random salt): the result
 * "iterations:salt:hash" (salt and hash in base 64) holds all that is needed to check a password.
 */
public abstract class CdPasswordHash {

    private static final String ALGORITHM = "PBKDF2WithHmacSHA256";

    private static volatile int iterations = 10000;
    private static volatile int saltLength = 32;
    private static volatile int keyLength = 256;

    /**
     * The new settings only apply to hashes encoded after this call. Hashes encoded earlier carry
     * their own iteration count.
     */
    public static void init(final int iterations, final int saltLength, final int keyLength) throws NoSuchAlgorithmException {
        // fails now rather than on the first hash
        SecretKeyFactory.getInstance(ALGORITHM);
        CdPasswordHash.iterations = iterations;
        CdPasswordHash.saltLength = saltLength;
        CdPasswordHash.keyLength = keyLength;
    }

    public static String encode(final String password) {
        final byte[] salt = new byte[saltLength];
        new SecureRandom().nextBytes(salt);
        // The iteration count is read once, so the prefix always matches the count used even if
        // init runs at the same time.
        final int iter = iterations;
        try {
            // keyLength is in bits. The default 256 gives a 32-byte hash, which is 44 base 64
            // characters; the 32-byte salt is also 44 characters.
            final PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iter, keyLength);
            final byte[] hash = SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec).getEncoded();
            // The copy of the password inside the spec is wiped as soon as the hash is made.
            spec.clearPassword();
            final Base64.Encoder b64 = Base64.getEncoder();
            return iter + ":" + b64.encodeToString(salt) + ":" + b64.encodeToString(hash);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException ex) {
            throw new RuntimeException("password hash error", ex);
        }
    }
}
