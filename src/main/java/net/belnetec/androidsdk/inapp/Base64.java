package net.belnetec.androidsdk.inapp;

/**
 * Base64 decoding that reports bad input with a checked exception.
 */
public class Base64 {
    public static byte[] decode(String text) throws Base64DecoderException {
        try {
            return java.util.Base64.getMimeDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException(e.getMessage());
        }
    }
}
