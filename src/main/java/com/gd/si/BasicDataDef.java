/*
 * Describes one basic message field: its number, encoding type, length or maximum length,
 * variable-length kind, format and padding. ISOConfig fills the package-visible fields directly;
 * the four-argument constructor sets only name, ref, format and length, leaving type and fixChar
 * as the zero char, var as 0 (fixed length) and fixType as false (left padding).
 */
package com.gd.si;

/**
 * 基本类型域定义。
 *
 */
public class BasicDataDef implements DataDef {

	/**
	 * 域名
	 */
	String name;

	/**
	 * 域号
	 */
	int ref;

	/**
	 * 类型：s 字符，b BCD，i 十六进制原样
	 */
	char type;

	/**
	 * 长度，变长域为最大长度
	 */
	int length;

	/**
	 * 变长：0 定长，1 两位长度，2 三位长度
	 */
	int var;

	/**
	 * 格式，如日期格式
	 */
	String format;

	/**
	 * 补位字符
	 */
	char fixChar;

	/**
	 * 补位方向：true 右补，false 左补
	 */
	boolean fixType;

	public BasicDataDef() {
	}

	public BasicDataDef(String name, int ref, String format, int length) {
		this.name = name;
		this.ref = ref;
		this.format = format;
		this.length = length;
	}

	@Override
	public String getName() {
		return name;
	}

	public int getRef() {
		return ref;
	}

	public char getType() {
		return type;
	}

	public void setType(char type) {
		this.type = type;
	}

	@Override
	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public int getVar() {
		return var;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public char getFixChar() {
		return fixChar;
	}

	public boolean isFixType() {
		return fixType;
	}
}
