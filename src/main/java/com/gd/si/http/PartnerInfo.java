package com.gd.si.http;

/**
 * 合作伙伴定义：字符集、DES加密密钥及签名密钥。
 */
public class PartnerInfo {

	/**
	 * Package-private and set directly by HttpServiceUtils.loadConf; null when absent, except
	 * charset.
	 */
	String charset;

	String desKey;

	String signKey;
}
