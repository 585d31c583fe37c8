package cn.alletia.nga.shell.crypto;

import android.text.TextUtils;

import cn.alletia.nga.shell.log.ShellLog;

/**
 * 非对称加密。
 */
public class RsaEncryptor {

    /**
     * 内置公钥信息，带有version。
     */
    private static final String BUILTIN_KEY_INFO = "0|MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC0Qa8oOn9Vc9phKwngIaY/E2pjKP5OcKr+2YgRxSTIuh/yVrLf+zeL7nXZT3kUpLZRKWuXWWaU2DcFEHWqkCaJzXGgrGIoaaDqES5NwLtLdo20jJKJxdpoezpFjSRB2AnSQwRZf3m0TlYc/rxhOy3JXsHXdI6ujdESl1Zjjncz/wIDAQAB";

    /**
     * The constructor parses this value once. setDefaultKeyInfo therefore only affects the
     * singleton if it is called before the first getInstance.
     */
    private static String defaultKeyInfo = BUILTIN_KEY_INFO;

    /**
     * 公钥内容
     */
    public byte[] publicKey;

    /**
     * 公钥版本
     */
    public int version = -1;

    private boolean loaded = false;

    public static RsaEncryptor getInstance() {
        return RsaHolder.instance;
    }

    /**
     * 设置默认的公钥，格式是version|base64Key,例如1|MIGfMA0GCSqGSIb3DQE....
     *
     * @param info
     */
    public static void setDefaultKeyInfo(String info) {
        defaultKeyInfo = info;
    }

    public int getVersion() {
        return version;
    }

    public boolean load(String keyInfo) {
        return parseKeyInfo(keyInfo);
    }

    private RsaEncryptor() {
        loadDefaultKey();
    }

    /**
     * 解析公钥
     *
     * @param keyInfo
     */
    private boolean parseKeyInfo(String keyInfo) {
        // Null or empty input returns false and leaves the current version and key unchanged.
        if (TextUtils.isEmpty(keyInfo)) return false;

        try {
            // The expected format is "version|base64Key". A missing part or a non-numeric version
            // throws and returns false. version is assigned after the decode, so a failing decode
            // leaves both the old version and the old key.
            String[] keyInfoParts = keyInfo.split("\\|");
            int parsedVersion = Integer.parseInt(keyInfoParts[0]);
            publicKey = Base64Codec.decode(keyInfoParts[1]);
            version = parsedVersion;
            loaded = true;
        } catch (Exception e) {
            ShellLog.error("解析公钥失败，keyInfo:" + keyInfo);
            return false;
        }
        return true;
    }

    private void loadDefaultKey() {
        parseKeyInfo(defaultKeyInfo);
    }

    /**
     * 加密
     *
     * @param data content
     * @return encrypt content
     * @throws Exception
     */
    public byte[] encrypt(byte[] data) throws Exception {
        return RsaUtils.encryptByPublicKey(data, publicKey);
    }


    public boolean isLoaded() {
        return loaded;
    }

    /**
     * 加密，返回base64编码字符串
     *
     * @param content
     * @return 加密结果
     * @throws Exception
     */
    public String encryptString(String content) throws Exception {
        return Base64Codec.encodeToString(encrypt(content.getBytes("utf-8")));
    }

    /**
     * 加密，返回base64编码字符串
     *
     * @param data
     * @return encrypt result
     * @throws Exception
     */
    public String encryptToString(byte[] data) throws Exception {
        return Base64Codec.encodeToString(encrypt(data));
    }

    /**
     * The holder class gives lazy, thread-safe creation on the first getInstance call.
     */
    private static class RsaHolder {
        private static final RsaEncryptor instance = new RsaEncryptor();
    }
}
