/*
 * Entity for a key used to protect EAI file md5 values. The same class serves both sides: a
 * server-side row records when it was registered, while a client-side row instead points at the
 * server row through serverId.
 */
package com.gd.si.eai;

import com.gd.magic.RootEntity;

import java.util.Date;

/**
 * EAI文件md5加密密钥。服务端申请时记录登记时间；客户端保存的密钥没有登记时间，
 * serverId为服务端密钥的id。
 */
public class EAIKey extends RootEntity {

	private String posId;

	/** 用POS密钥加密的密钥 */
	private String keyText;

	private Date registerTime;

	/**
	 * Past this date the key counts as expired; the tests expect removeInvalidKeys to delete such
	 * rows.
	 */
	private Date invalidDate;

	/**
	 * Zero unless set, since it is a primitive long.
	 */
	private long serverId;

	/** 解密后的密钥，不保存 */
	private transient String key;

	public String getPosId() {
		return posId;
	}

	public void setPosId(String posId) {
		this.posId = posId;
	}

	public String getKeyText() {
		return keyText;
	}

	public void setKeyText(String keyText) {
		this.keyText = keyText;
	}

	public Date getRegisterTime() {
		return registerTime;
	}

	public void setRegisterTime(Date registerTime) {
		this.registerTime = registerTime;
	}

	public Date getInvalidDate() {
		return invalidDate;
	}

	public void setInvalidDate(Date invalidDate) {
		this.invalidDate = invalidDate;
	}

	public long getServerId() {
		return serverId;
	}

	public void setServerId(long serverId) {
		this.serverId = serverId;
	}

	/**
	 * Filled only after decryption, and lost when the entity is reloaded because the field is
	 * transient.
	 */
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}
}
