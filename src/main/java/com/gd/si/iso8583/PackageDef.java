/*
 * Names a message pair; send8583 uses send as the four-character outgoing msgId.
 */
package com.gd.si.iso8583;

public class PackageDef {
	String name;
	// 发送
	String send;
	// 接收
	String receive;

}
