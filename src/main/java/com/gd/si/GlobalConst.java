package com.gd.si;

import com.gd.magic.MagicFactory;

/**
 * 全局常量。
 *
 */
public class GlobalConst {

	/**
	 * 是否输出完整报文及密钥日志，由系统参数fullLog控制。
	 */
	public static boolean fullLog = "true".equals(MagicFactory.getProperty("fullLog"));
}
