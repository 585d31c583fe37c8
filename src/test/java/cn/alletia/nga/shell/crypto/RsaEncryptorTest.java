/*
 * Checks the shared RSA encryptor. Key info is a version, a pipe and a Base64 X.509 public key.
 * The test loads such key info, checks that the version is kept, and checks that the Base64 output
 * of encryptString decrypts under the matching private key with PKCS#1 padding. Malformed key info
 * must be refused without touching the loaded version or key, and a built-in key is loaded from
 * the start.
 */
package cn.alletia.nga.shell.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import javax.crypto.Cipher;

@RunWith(RobolectricTestRunner.class)
public class RsaEncryptorTest {
    private final RsaEncryptor encryptor = RsaEncryptor.getInstance();

    @Test
    public void encryptsWithLoadedKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        // The "3|" prefix becomes the version that getVersion reports.
        assertTrue(encryptor.load("3|" + Base64.getEncoder().encodeToString(pair.getPublic().getEncoded())));
        assertEquals(3, encryptor.getVersion());

        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        // The non-ASCII text checks that strings are encoded as UTF-8 before encryption.
        for (String text : new String[]{"first text", "第二段"}) {
            byte[] encrypted = Base64.getDecoder().decode(encryptor.encryptString(text));
            assertEquals(text, new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void badKeyInfoChangesNothing() {
        // The encryptor is shared, so another test may have set these values; only that they stay
        // unchanged is checked.
        int version = encryptor.getVersion();
        byte[] key = encryptor.publicKey;
        // One input has no separator, and the other has a key part that is not valid Base64.
        assertFalse(encryptor.load("7"));
        assertFalse(encryptor.load("7|***"));
        assertEquals(version, encryptor.getVersion());
        assertArrayEquals(key, encryptor.publicKey);
    }

    @Test
    public void builtInKeyIsLoaded() {
        assertTrue(encryptor.isLoaded());
    }
}
