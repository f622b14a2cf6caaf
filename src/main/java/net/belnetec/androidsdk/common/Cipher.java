/*
 * Encrypts and decrypts strings with DES. GenerateKey builds a key from raw bytes, and encrypt and
 * decrypt both go through run, which makes a fresh cipher for each call. Plain text is UTF-8 and
 * cipher text is Base64 without line breaks, so decrypt reverses encrypt under the same key.
 */
package net.belnetec.androidsdk.common;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES encryption of stored strings; the cipher text is kept as Base64.
 */
public final class Cipher {
    /**
     * With no mode or padding in the name, the provider's defaults apply, and they are the same
     * for encrypt and decrypt.
     */
    private static final String Algorithm = "DES";

    private Cipher() {
    }

    /**
     * The key is made from the first eight bytes of the given ones; fewer than eight are refused.
     */
    public static SecretKey GenerateKey(byte[] key) {
        try {
            return SecretKeyFactory.getInstance(Algorithm).generateSecret(new DESKeySpec(key));
        } catch (GeneralSecurityException e) {
            // A bad key spec surfaces as an unchecked IllegalArgumentException, so callers need no
            // try block.
            throw new IllegalArgumentException(e);
        }
    }

    public static String encrypt(String data, SecretKey key) throws InvalidKeyException {
        byte[] bytes = run(javax.crypto.Cipher.ENCRYPT_MODE, key, data.getBytes(StandardCharsets.UTF_8));
        return android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP);
    }

    public static String decrypt(String data, SecretKey key) throws InvalidKeyException {
        byte[] bytes = run(javax.crypto.Cipher.DECRYPT_MODE, key, android.util.Base64.decode(data, android.util.Base64.NO_WRAP));
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static byte[] run(int mode, SecretKey key, byte[] data) throws InvalidKeyException {
        try {
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(Algorithm);
            cipher.init(mode, key);
            return cipher.doFinal(data);
        } catch (InvalidKeyException e) {
            // InvalidKeyException is a GeneralSecurityException, so it must be caught first to
            // reach callers unchanged. Other failures, such as bad padding on decrypt, become
            // IllegalStateException.
            throw e;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
