/*
 * Loads protocol definitions from XML files found through MagicFactory.getDeployFile and caches
 * them by file name. Each handler element under the root supplies a code and an action. The code
 * maps to the action name that ServiceHelper resolves, and the raw action string maps back to the
 * code. A failed load caches nothing, so the next request tries again.
 */
package com.gd.si.yhb;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.kernel.ServiceHelper;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class YhConfig {
	static Logger logger = Logger.getLogger(YhConfig.class);
	private static SAXReader saxReader = new SAXReader();
	private static Map<String, YHProtocolDef> protocols = new ConcurrentHashMap<String, YHProtocolDef>();

	// 禁止解析外部实体
	static {
		try {
			saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			// A parser that rejects these features is still used; the failure is only logged.
			logger.warn("fail to disable external entities", e);
		}
	}

	/**
	 * 加载配置文件
	 */
	private static YHProtocolDef loadProtocol(String protocol) {
		try {
			// 获取xml文档
			File file = MagicFactory.getDeployFile(protocol);
			if (file == null || !file.exists()) {
				throw new MagicException("protocol " + protocol + " not found");
			}
			logger.debug(protocol + " is loaded");
			Document configDoc = saxReader.read(file);
			Element root = configDoc.getRootElement();
			YHProtocolDef pd = new YHProtocolDef();
			// 读取所有动作定义
			List<Element> handlerNodes = root.selectNodes("handler");
			HashMap<String, String> result = new HashMap<String, String>(
					handlerNodes.size());
			HashMap<String, String> result2 = new HashMap<String, String>(
					handlerNodes.size());
			ServiceHelper serviceHelper = MagicFactory
					.getService(ServiceHelper.class);
			for (Element handlerNode : handlerNodes) {
				String code = handlerNode.attributeValue("code");
				String strAction = handlerNode.attributeValue("action");
				// One handler missing either attribute aborts the whole file.
				if (strAction == null || code == null) {
					throw new MagicException("[code、action] must be defined");
				}
				result
						.put(code, serviceHelper.getMethodDef(strAction)
								.getActionName());
				// A repeated code or action silently replaces the earlier entry.
				result2.put(strAction, code);
			}
			// The definition is filled only after every handler parses, so a failure never yields
			// a partial protocol.
			pd.actionToHandler.putAll(result);
			pd.handlerToAction.putAll(result2);
			return pd;
		} catch (Exception e) {
			// Every failure, including the MagicExceptions above, is rethrown wrapped with the
			// file name.
			throw new MagicException("fail to to load YH config file : "
					+ protocol, e);
		}

	}

	/**
	 * 根据协议文件取得对应协议定义
	 */
	public static YHProtocolDef getProtocol(String protocolFile) {
		// Reads are lock-free on the ConcurrentHashMap; only a cache miss takes the lock.
		YHProtocolDef protocolDef = protocols.get(protocolFile);
		if (protocolDef == null) {
			synchronized (protocols) {
				// The second lookup inside the lock stops two threads that both missed from
				// loading the same file twice.
				protocolDef = protocols.get(protocolFile);
				if (protocolDef == null) {
					protocolDef = loadProtocol(protocolFile);
					protocols.put(protocolFile, protocolDef);
				}
			}
		}
		return protocolDef;
	}

}
