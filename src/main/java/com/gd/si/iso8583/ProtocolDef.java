/*
 * Extends the common protocol settings with a string-keyed map of handler definitions.
 */
package com.gd.si.iso8583;

import com.gd.si.AbstractProtocolDef;

import java.util.HashMap;

public class ProtocolDef extends AbstractProtocolDef{
	HashMap<String, HandlerDef> handlers = new HashMap<>(0);
}
