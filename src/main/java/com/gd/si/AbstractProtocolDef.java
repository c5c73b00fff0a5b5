/*
 * Holds the settings shared by every 8583 protocol definition: field types by field number, which
 * fields carry the action code, terminal id, return code, error text and MAC, how the message type
 * and variable lengths are encoded, and the TPDU and heartbeat bytes. Subclasses and loaders fill
 * it through the setters and readers query it through the getters. The class does no checks of its
 * own, so a setting that is never set stays at its Java default (null, 0 or the zero char), except
 * for the defaults given in the field initialisers.
 */
package com.gd.si;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 8583协议定义的公共部分。
 *
 */
public abstract class AbstractProtocolDef {

	/**
	 * 数据类型定义，按域号
	 */
	private Map<Integer, BasicDataDef> dataTypes;

	/**
	 * 是否校验mac
	 */
	private boolean verify;

	/**
	 * 不校验mac的交易码
	 */
	private Set<String> noMac = new HashSet<String>();

	/**
	 * 错误信息域
	 */
	private int errorField;

	/**
	 * 返回码域
	 */
	private int retCodeField;

	/**
	 * 终端号域
	 */
	private int posField;

	/**
	 * 消息类型编码：b BCD，s 字符
	 */
	private char msgIdType;

	/**
	 * 变长域长度编码：b BCD，s 字符
	 */
	private char varLengthType;

	/**
	 * 域个数
	 */
	private int fieldCount;

	/**
	 * 交易码域
	 */
	private int actionField;

	/**
	 * 终端号前缀
	 */
	private String posIdPrefix;

	/**
	 * 字符集
	 */
	private String encoding;

	/**
	 * tpdu，十六进制
	 */
	private String tpdu;

	/**
	 * tpdu字节数
	 */
	private int tpduLength = 5;

	/**
	 * 成功返回码
	 */
	private String successCode;

	/**
	 * 失败返回码
	 */
	private String errorCode;

	/**
	 * mac域
	 */
	private int macField;

	/**
	 * mac算法
	 */
	private int macType;

	/**
	 * 参与mac计算的域，0为消息类型
	 */
	private Set<Integer> macPack = new HashSet<Integer>();

	/**
	 * mac数据各域之间的分隔字节
	 */
	private Byte macFilter;

	/**
	 * 心跳报文，十六进制
	 */
	private String heartBitStr;

	/**
	 * 消息类型长度，BCD字节数或字符数的一半
	 */
	private final int msgIdLength = 2;

	/**
	 * Null until setDataTypes is called; keys are field numbers and must match each definition's
	 * ref for lookups to agree.
	 */
	public Map<Integer, BasicDataDef> getDataTypes() {
		return dataTypes;
	}

	public void setDataTypes(Map<Integer, BasicDataDef> dataTypes) {
		this.dataTypes = dataTypes;
	}

	public boolean isVerify() {
		return verify;
	}

	public void setVerify(boolean verify) {
		this.verify = verify;
	}

	/**
	 * Returns the set itself, not a copy, so callers can add action codes to it directly; it
	 * starts empty, so every action is MAC-checked unless codes are added or a set is supplied.
	 */
	public Set<String> getNoMac() {
		return noMac;
	}

	/**
	 * Replaces the whole set; a later getNoMac returns this new set.
	 */
	public void setNoMac(Set<String> noMac) {
		this.noMac = noMac;
	}

	public int getErrorField() {
		return errorField;
	}

	public void setErrorField(int errorField) {
		this.errorField = errorField;
	}

	public int getRetCodeField() {
		return retCodeField;
	}

	public void setRetCodeField(int retCodeField) {
		this.retCodeField = retCodeField;
	}

	public int getPosField() {
		return posField;
	}

	public void setPosField(int posField) {
		this.posField = posField;
	}

	public char getMsgIdType() {
		return msgIdType;
	}

	public void setMsgIdType(char msgIdType) {
		this.msgIdType = msgIdType;
	}

	public char getVarLengthType() {
		return varLengthType;
	}

	public void setVarLengthType(char varLengthType) {
		this.varLengthType = varLengthType;
	}

	public int getFieldCount() {
		return fieldCount;
	}

	public void setFieldCount(int fieldCount) {
		this.fieldCount = fieldCount;
	}

	public int getActionField() {
		return actionField;
	}

	public void setActionField(int actionField) {
		this.actionField = actionField;
	}

	public String getPosIdPrefix() {
		return posIdPrefix;
	}

	public void setPosIdPrefix(String posIdPrefix) {
		this.posIdPrefix = posIdPrefix;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public String getTpdu() {
		return tpdu;
	}

	public void setTpdu(String tpdu) {
		this.tpdu = tpdu;
	}

	/**
	 * Defaults to 5 bytes when no setter call overrides it.
	 */
	public int getTpduLength() {
		return tpduLength;
	}

	public void setTpduLength(int tpduLength) {
		this.tpduLength = tpduLength;
	}

	public String getSuccessCode() {
		return successCode;
	}

	public void setSuccessCode(String successCode) {
		this.successCode = successCode;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public int getMacField() {
		return macField;
	}

	public void setMacField(int macField) {
		this.macField = macField;
	}

	public int getMacType() {
		return macType;
	}

	public void setMacType(int macType) {
		this.macType = macType;
	}

	/**
	 * There is no setter, so the only way to fill this set is to add to the instance returned
	 * here; the entry 0 stands for the message type rather than a field.
	 */
	public Set<Integer> getMacPack() {
		return macPack;
	}

	/**
	 * Boxed so that null can mean no separator byte between the MAC fields.
	 */
	public Byte getMacFilter() {
		return macFilter;
	}

	public void setMacFilter(Byte macFilter) {
		this.macFilter = macFilter;
	}

	public String getHeartBitStr() {
		return heartBitStr;
	}

	public void setHeartBitStr(String heartBitStr) {
		this.heartBitStr = heartBitStr;
	}

	/**
	 * Fixed at 2, so the message type takes 2 bytes in BCD or 4 characters in character encoding.
	 */
	public int getMsgIdLength() {
		return msgIdLength;
	}
}
