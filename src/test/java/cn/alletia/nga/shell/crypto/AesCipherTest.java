/*
 * Checks the shared AES cipher. A generated key and IV are each 16 bytes, and text survives a
 * round trip with or without an explicit IV. Failures come back as null rather than as exceptions.
 */
package cn.alletia.nga.shell.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AesCipherTest {
    private final AesCipher cipher = AesCipher.getInstance();
    private final byte[] text = "hello shell".getBytes(StandardCharsets.UTF_8);

    @Test
    public void roundTripWithIv() {
        AesCipher.KeyIvPair pair = cipher.generateKey();
        assertEquals(16, pair.getKey().length);
        assertEquals(16, pair.getIv().length);
        byte[] encrypted = cipher.encrypt(text, pair.getKey(), pair.getIv());
        assertArrayEquals(text, cipher.decrypt(encrypted, pair.getKey(), pair.getIv()));
    }

    @Test
    public void roundTripWithoutIv() {
        byte[] key = cipher.generateKey().getKey();
        assertArrayEquals(text, cipher.decrypt(cipher.encrypt(text, key), key));
    }

    @Test
    public void failuresGiveNull() {
        // A 24-byte key is expected to be rejected, giving null instead of cipher text.
        assertNull(cipher.encrypt(text, new byte[24]));
        // fixed keys, so that a wrong key never happens to leave valid padding
        byte[] iv = new byte[16];
        byte[] key = new byte[16];
        byte[] wrongKey = new byte[16];
        Arrays.fill(wrongKey, (byte) 1);
        // Decrypting with a different key must give null, not wrong plain text.
        assertNull(cipher.decrypt(cipher.encrypt(text, key, iv), wrongKey, iv));
    }
}
