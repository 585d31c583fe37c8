package cn.alletia.nga.shell.crypto;

import java.util.Base64;

/**
 * Base64 text for keys and cipher text. Encoded text is one line; decoding is strict, so text
 * with characters outside the alphabet throws IllegalArgumentException.
 */
public class Base64Codec {

    public static byte[] decode(String text) {
        return Base64.getDecoder().decode(text);
    }

    public static String encodeToString(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
