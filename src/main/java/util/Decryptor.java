package util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Decodes the market info fields that the payment server sends encrypted with the app key.
 * The scheme: the value's UTF-8 bytes are XORed with the app key's UTF-8 bytes, the key
 * repeated as often as needed, and the result is sent as standard Base64. Decoding reverses
 * it; a value that is not Base64 throws IllegalArgumentException.
 */
public class Decryptor {

    public static String decrypt(String value, String appKey) {
        byte[] data = Base64.getDecoder().decode(value);
        byte[] key = appKey.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < data.length; i++) {
            data[i] ^= key[i % key.length];
        }
        return new String(data, StandardCharsets.UTF_8);
    }
}
