/*
 * Partner settings parsed by MobileHttpService, with checks on caller address, signing method and
 * access level.
 */
package com.gd.si.mobile;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 接入伙伴：签名密钥、接口版本、允许的签名方式、权限级别及允许的ip。
 */
public class Partner {

	String id;

	String signKey;

	String interfaceVersion;

	/** 允许的签名方式，第一个用于通知 */
	List<String> signMethods;

	int level;

	/** 允许的ip，为空时不限制 */
	List<String> ips;

	public boolean checkIp(String ip) {
		// An empty list means there is no address restriction.
		return ips.isEmpty() || ips.contains(ip);
	}

	public boolean checkSignMethod(String signMethod) {
		return signMethods.contains(signMethod);
	}

	/** 伙伴级别不低于接口级别时可以调用 */
	public boolean checkLevel(int handleLevel) {
		// Example: a partner at level 2 may call a level 2 handler but not a level 3 one.
		return handleLevel <= level;
	}

	public String getSignKey() {
		return signKey;
	}

	public String getInterfaceVersion() {
		return interfaceVersion;
	}

	public String getStrSignMethod() {
		return signMethods.get(0);
	}

	static List<String> split(String value) {
		// Splits on commas and trims the spaces around them, so " MD5 , SHA1 " gives [MD5, SHA1];
		// a blank or null value gives a fixed empty list.
		return StringUtils.isBlank(value) ? Arrays.<String>asList() : Arrays.asList(value.trim().split("\\s*,\\s*"));
	}
}
