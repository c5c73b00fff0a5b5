/*
 * Message ids for a handler: the id received and the reply id sent.
 */
package com.gd.si.gw.gw8583;

public class PackageDef {
	String name;
	String send;
	String receive;
}
