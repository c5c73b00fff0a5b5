/*
 * Holds one protocol's trade-code/action mappings in both directions, filled by YhConfig when a
 * protocol file loads.
 */
package com.gd.si.yhb;

import java.util.HashMap;

public class YHProtocolDef {
	/**
	 * 通讯协议的定义<交易码，action名称>
	 */
	HashMap<String, String> actionToHandler = new HashMap<String, String>();
	/**
	 * 反向的查询<action名称，交易码>
	 */
	HashMap<String, String> handlerToAction = new HashMap<String, String>();

}
