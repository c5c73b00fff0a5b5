package com.gd.si.crypto;

/**
 * Each call takes a transaction id as well as the code or value and the key.
 */
public interface SignUtils {
    /**
     * 上送签名
     */
    public String sign(String code, String key, String transId);

    /**
     * 下送验证签名
     * 
     * @param serverKey
     * @param code
     * @param key
     * @param transId
     */
    public boolean verify(String serverKey, String code, String key, String transId);

    /**
     * 加密
     * 
     * @param value
     * @param key
     */
    String encrypt(String value, String key, String transId);

    /**
     * 解密
     */
    String decrypt(String value, String key, String transId);
}
