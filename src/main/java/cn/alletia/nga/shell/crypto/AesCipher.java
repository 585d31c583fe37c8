package cn.alletia.nga.shell.crypto;

import android.annotation.SuppressLint;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * <p/>
 * 对称加密对象，算法{@value #ALGORITHM}，加密转换{@value #TRANSFORMATION}。
 */
public class AesCipher {

    /**
     * 密钥长度，单位：bit
     */
    private static final int KEY_SIZE = 128;

    /**
     * 向量长度
     */
    private static final int IV_SIZE = 16;

    /**
     * 加密转换方式
     */
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private static final String ALGORITHM = "AES";

    private static AesCipher instance = new AesCipher();

    /**
     * 安全随机源
     */
    private SecureRandom random;

    /**
     * 密钥生成器
     */
    private KeyGenerator keyGenerator;

    /**
     * The generator is set up once with the shared SecureRandom and a 128-bit size. Because the
     * instance is built in a static field, a provider failure here surfaces as
     * IllegalStateException when the class is first used.
     */
    @SuppressLint("TrulyRandom")
    private AesCipher() {
        try {
            random = new SecureRandom();
            keyGenerator = KeyGenerator.getInstance(ALGORITHM);
            keyGenerator.init(KEY_SIZE, random);
        } catch (Exception e) {
            throw new IllegalStateException(e.toString());
        }
    }

    public static AesCipher getInstance() {
        return instance;
    }

    /**
     * Synchronized because random and keyGenerator are shared by all callers. Each call returns a
     * new 16-byte key (128 / 8) and an independent 16-byte random IV.
     */
    public synchronized KeyIvPair generateKey() {
        byte[] iv = new byte[IV_SIZE];
        random.nextBytes(iv);

        byte[] key = keyGenerator.generateKey().getEncoded();
        return new KeyIvPair(key, iv);
    }

    /**
     * 加密，不指定向量
     *
     * @param data content
     * @param key  密钥
     * @return 返回结果，为NULL表示加密失败
     */
    public byte[] encrypt(byte[] data, byte[] key) {
        return encrypt(data, key, null);
    }

    /**
     * 加密
     *
     * @param data content
     * @param key  密钥
     * @param iv   向量，为null或长度不为{@value #IV_SIZE}时，使用全零向量
     * @return 返回结果，为NULL表示加密失败
     */
    public byte[] encrypt(byte[] data, byte[] key, byte[] iv) {
        return crypt(data, key, iv, Cipher.ENCRYPT_MODE);
    }

    /**
     * 解密，不指定向量
     *
     * @param data content
     * @param key  密钥
     * @return 返回结果，为NULL表示解密失败
     */
    public byte[] decrypt(byte[] data, byte[] key) {
        return decrypt(data, key, null);
    }

    /**
     * 解密
     *
     * @param data content
     * @param key  密钥
     * @param iv   向量，为null或长度不为{@value #IV_SIZE}时，使用全零向量
     * @return 返回结果，为NULL表示解密失败
     */
    public byte[] decrypt(byte[] data, byte[] key, byte[] iv) {
        return crypt(data, key, iv, Cipher.DECRYPT_MODE);
    }

    /**
     * 加解密
     *
     * @param data content
     * @param key  密钥
     * @param iv   向量
     * @param mode 加解密标识
     * @return 返回加解密的结果，为null，表示加解密失败
     */
    private byte[] crypt(byte[] data, byte[] key, byte[] iv, int mode) {
        // Only ENCRYPT_MODE and DECRYPT_MODE are accepted; any other mode value returns null
        // without touching the cipher.
        if (mode != Cipher.DECRYPT_MODE && mode != Cipher.ENCRYPT_MODE)
            return null;

        // The key must be exactly 16 bytes (KEY_SIZE 128 / 8). Null keys and 24- or 32-byte AES
        // keys are rejected here with null.
        if (key == null || key.length != KEY_SIZE / 8) return null;

        try {
            SecretKeySpec skeySpec = new SecretKeySpec(key, ALGORITHM);

            final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The IV is used only when it is exactly 16 bytes. Null or any other length uses an
            // all-zero IV, so what is encrypted without an IV decrypts without one.
            if (iv != null && iv.length == IV_SIZE) {
                cipher.init(mode, skeySpec, new IvParameterSpec(iv));
            } else {
                cipher.init(mode, skeySpec, new IvParameterSpec(new byte[IV_SIZE]));
            }

            // Every failure, such as bad padding, a wrong key or null data, is caught below, so
            // null is the only failure signal callers receive.
            return cipher.doFinal(data);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public static class KeyIvPair {
        private byte[] key;
        private byte[] iv;

        public byte[] getIv() {
            return iv;
        }

        public byte[] getKey() {
            return key;
        }

        @Override
        public String toString() {
            return "{key:" + Arrays.toString(key) + ",iv:" + Arrays.toString(iv) + "}";
        }

        private KeyIvPair(byte[] key, byte[] iv) {
            this.key = key;
            this.iv = iv;
        }
    }
}
