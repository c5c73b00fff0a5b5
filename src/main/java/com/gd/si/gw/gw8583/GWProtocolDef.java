/*
 * Per-protocol settings used when packing and unpacking frames: header length and encoding,
 * length-prefix type, and the handler table keyed by message id.
 */
package com.gd.si.gw.gw8583;

import com.gd.si.AbstractProtocolDef;

import java.util.HashMap;

public class GWProtocolDef extends AbstractProtocolDef {
	/**
	 * Header length in bytes; with head type 's', the header travels as twice as many ASCII
	 * characters.
	 */
	int headLen;
	char headType;
	String headStr;
	char msgLenType;
	HashMap<String, GWHandlerDef> handlers = new HashMap<String, GWHandlerDef>(0);
	public boolean isSync = true;

	public boolean hasTpdu = false;

	public HashMap<String, GWHandlerDef> getHandlers() {
		return this.handlers;
	}

	public int getHeadLen() {
		return headLen;
	}

	public char getHeadType() {
		return headType;
	}

	public String getHeadStr() {
		return this.headStr;
	}

	public char getMsgLenType() {
		return msgLenType;
	}
}
