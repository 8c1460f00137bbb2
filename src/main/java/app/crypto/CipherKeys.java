package app.crypto;

import java.nio.charset.StandardCharsets;

/**
 * 本地混淆解码用的 XOR 密钥。
 */
public abstract class CipherKeys {
    /** 解码内置地址时逐字节异或所用的密钥字节。 */
    public static final byte[] KEY_BYTES = "AM4u^G26".getBytes(StandardCharsets.UTF_8);
}
