/*
 * Reads /conf/gateway.xml into three maps: check id to compiled regex, shared parameter
 * definitions, and handler definitions keyed by serviceType. loadConf parses params, then checks,
 * then handlers, because handler params resolve "extends" against paramsMap and look up checkRef
 * in patternMap. getHandle calls the inherited loadIfNeeded before every lookup. A HandleDef
 * validates a request map against its ParamDefs and regexes. It then invokes its action method by
 * reflection, passing the request values in declared param order. ParamDef and HandleDef compare
 * equal by name and serviceType only.
 */
package com.gd.si.gateway;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.kernel.MethodDef;
import com.gd.magic.kernel.ReloadableConfig;
import com.gd.magic.kernel.ServiceHelper;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class GatewayHandleConfig extends ReloadableConfig {

	private static Logger logger = Logger.getLogger(GatewayHandleConfig.class);

	/**
	 * Holds regexes compiled from the text of each <check> element, keyed by its id.
	 */
	private Map<String, Pattern> patternMap;

	/**
	 * Holds top-level <param> definitions that handler params can reference through "extends".
	 */
	private Map<String, ParamDef> paramsMap;

	private Map<String, HandleDef> handlesMap;

	private ServiceHelper serviceHelper = MagicFactory.getService(ServiceHelper.class);

	GatewayHandleConfig() {
	}

	HandleDef getHandle(String service) {
		loadIfNeeded();
		return handlesMap.get(service);
	}

	/**
	 * A missing file is only logged, and the result may be null or a file that does not exist;
	 * loadConf checks for both.
	 */
	public File getConfigFile() {
		logger.debug("load httpConf begin");
		String CONF = "/conf/gateway.xml";// gateway文件
		File file = MagicFactory.getDeployFile(CONF);
		if (null == file || !file.exists()) {
			logger.debug("no gateway file.");
		}
		return file;
	}

	/**
	 * Any parse failure is wrapped in MagicException and aborts the load, including bad XML, an
	 * invalid regex, an unknown "extends" or a non-numeric level.
	 */
	public void loadConf() {
		SAXReader saxReader = new SAXReader();
		File file = getConfigFile();
		if (file != null && file.exists()) {
			try {
				Document configDoc = saxReader.read(file);
				logger.debug("/conf/gateway.xml is loaded");
				Element root = configDoc.getRootElement();

				// These absolute XPaths select only direct children of the <gateway> root.
				List checks = root.selectNodes("/gateway/check");
				List params = root.selectNodes("/gateway/param");
				parseParam(params);
				parseCheck(checks);
				parseHandles(root);
			} catch (Throwable throwable) {
				throw new MagicException(throwable);
			}
		}
	}

	private void parseParam(List params) {
		paramsMap = new HashMap<String, ParamDef>(params.size());
		for (Object obj : params) {
			Element pE = (Element) obj;
			String name = pE.attributeValue("name");
			String checkRef = pE.attributeValue("checkRef");
			String description = pE.attributeValue("description");
			// nullable defaults to true when the attribute is absent, and any value other than
			// exactly "true" means false; for example, nullable="TRUE" gives false.
			boolean nullable = "true".equals(pE.attributeValue("nullable", "true"));

			ParamDef paramDef = new ParamDef(name, description, checkRef, nullable);
			// When names repeat, the first definition is kept and later ones are only logged.
			if (null != paramsMap.get(name)) {
				logger.error(name + " key 重复!");
			} else
				paramsMap.put(name, paramDef);
		}
	}

	private void parseHandles(Element root) {
		handlesMap = null;
		List handlers = root.selectNodes("/gateway/handler");

		// The maps are replaced by new instances, not cleared in place.
		handlesMap = new HashMap<String, HandleDef>(handlers.size());
		for (Object handlerNode : handlers) {
			Element element = (Element) handlerNode;

			String serviceType = element.attributeValue("serviceType");
			String noTx = element.attributeValue("noTx", "false");
			String checkToken = element.attributeValue("checkToken", "true");
			String level = element.attributeValue("level");
			String action = element.attributeValue("action");

			// A handler without serviceType, level or action is skipped with a warning rather than
			// failing the load.
			if (StringUtils.isBlank(serviceType)) {
				logger.warn("serviceType cant't be empty!");
				continue;
			}

			if (StringUtils.isBlank(level)) {
				logger.warn("level cant't be empty!");
				continue;
			}

			if (StringUtils.isBlank(action)) {
				logger.warn("action cant't be empty!");
				continue;
			}

			// The order of the <param> children is kept; it becomes the argument order in execute.
			List list = element.selectNodes("./param");
			ArrayList<ParamDef> paramDefs = new ArrayList<ParamDef>(list.size());
			for (Object paramNode : list) {
				Element pE = (Element) paramNode;
				String name = pE.attributeValue("name");
				String checkRef = pE.attributeValue("checkRef");
				String description = pE.attributeValue("description");
				String nullable = pE.attributeValue("nullable");
				String ref = pE.attributeValue("extends");

				ParamDef paramDef;
				// With "extends", the shared definition is reused as is. If any of name, nullable,
				// checkRef or description is given, a copy is built with only those fields
				// overridden. For example, extends="amt" name="amount" keeps amt's checkRef,
				// description and nullable under the name "amount".
				if (StringUtils.isNotEmpty(ref)) {
					paramDef = paramsMap.get(ref);
					if (null == paramDef) {
						logger.error(ref + "  is null.");
						throw new MagicException(ref + "  is null.");
					}
					boolean needNewFlag = StringUtils.isNotEmpty(name) || StringUtils.isNotEmpty(nullable);
					needNewFlag = needNewFlag || StringUtils.isNotEmpty(checkRef) || StringUtils.isNotEmpty(description);
					if (needNewFlag) {// 重新生成一个ParamDef
						String _name = StringUtils.isNotEmpty(name) ? name : paramDef.name;
						boolean _nullable = StringUtils.isNotEmpty(nullable) ? "true".equals(nullable) : paramDef.nullable;
						String _desc = StringUtils.isNotEmpty(description) ? description : paramDef.description;
						String _checkRef = StringUtils.isNotEmpty(checkRef) ? checkRef : paramDef.checkRef;
						// 克隆的change
						paramDef = new ParamDef(_name, _desc, _checkRef, _nullable);
					}
				} else {
					boolean isNullable = true;
					if (StringUtils.isNotEmpty(nullable))
						isNullable = "true".equals(nullable);
					paramDef = new ParamDef(name, description, checkRef, isNullable);
					// Only params without "extends" are checked for duplicates, and only by name,
					// since ParamDef.equals compares names alone.
					if (paramDefs.contains(paramDef)) {
						logger.warn(String.format("type %s,param '%s'  duplicate !  ignored! ", serviceType, name));
						continue;
					}
					// An unknown checkRef is only warned about here; checkParams then refuses the
					// param with its message.
					if (StringUtils.isNotBlank(checkRef) && !patternMap.containsKey(checkRef))
						logger.warn(String.format("%s is not exits!", checkRef));
				}
				paramDefs.add(paramDef);
			}
			// A "true" noTx attribute is passed as hasTx, and a missing checkToken defaults to
			// true. parseInt throws on a non-numeric level, which aborts the whole load.
			HandleDef handleDef = new HandleDef(serviceType, "true".equals(noTx), action, paramDefs, Integer.parseInt(level),
					"true".equals(checkToken));
			// When serviceType repeats, the first handler is kept.
			if (handlesMap.containsKey(handleDef.getServiceType())) {
				logger.warn(String.format("xml format error :' serviceType=%s duplicate'! ignore this handle ", serviceType));
			} else
				handlesMap.put(serviceType, handleDef);
		}
	}

	private void parseCheck(List checks) {
		patternMap = null;
		patternMap = new HashMap<String, Pattern>(checks.size());
		for (Object obj : checks) {
			Element check = (Element) obj;
			String id = check.attributeValue("id");
			String exp = check.getStringValue();
			// Checks with an empty id or empty text are skipped.
			if(StringUtils.isEmpty(id ) || StringUtils.isEmpty(exp))
				continue;
			
			if (patternMap.containsKey(id)) {
				logger.warn(String.format("The key '%s' has already exist! ignored!", id));
				continue;
			}
			// The text is trimmed before compiling, so whitespace around the regex in the XML is
			// ignored.
			Pattern pattern = Pattern.compile(exp.trim());
			patternMap.put(id, pattern);
		}
	}

	/**
	 * An inner, non-static class, so checkParams reads the outer patternMap current at call time
	 * and execute uses the outer serviceHelper.
	 */
	public class HandleDef {
		private String serviceType;

		private int level;

		private boolean hasTx;

		private String action;

		private ArrayList<ParamDef> paramDefs;

		private boolean checkToken;

		HandleDef(String serviceType, boolean hasTx, String action, ArrayList<ParamDef> paramDefs, int level, boolean checkToken) {
			this.serviceType = serviceType;
			this.hasTx = hasTx;
			this.action = action;
			this.paramDefs = paramDefs;
			this.level = level;
			this.checkToken = checkToken;
		}

		int getLevel() {
			return level;
		}

		boolean getCheckToken() {
			return checkToken;
		}

		/**
		 * Returns "" when all params pass, otherwise the first failure's message. A non-nullable
		 * param must be non-blank, and a nullable param that is absent is skipped. A param without
		 * checkRef is then accepted. Otherwise the whole value must match the regex. An unknown
		 * checkRef also fails with name:description. For example, a nullable param sent as ""
		 * against a "\d+" check fails, because "" is not null.
		 */
		String checkParams(Map<String, String> request) {
			for (ParamDef paramDef : paramDefs) {
				String value = request.get(paramDef.name);
				if (!paramDef.nullable && StringUtils.isBlank(value)) {
					return String.format("%s 不能为空。", paramDef.name);
				} else if (paramDef.nullable && null == value) {
					continue;
				} else if (paramDef.checkRef == null)
					continue;
				Pattern pattern = patternMap.get(paramDef.checkRef);
				if (pattern == null || !pattern.matcher(value).matches()) {
					logger.debug(String.format("[%s]=[%s]:[%s]", paramDef.name, value, paramDef.description));
					return paramDef.name + ":" + paramDef.description;
				}
			}
			return "";
		}

		String getServiceType() {
			return serviceType;
		}

		boolean isHasTx() {
			return hasTx;
		}

		private String[] getRequestValues(Map<String, String> request) {
			String[] result = new String[paramDefs.size()];
			int index = 0;
			for (ParamDef paramDef : paramDefs)
				result[index++] = request.get(paramDef.name);
			return result;
		}

		/**
		 * Resolves the action to a method and picks its target: hasTx true uses getService,
		 * otherwise getProxy. The number of configured params must equal the method's parameter
		 * count. The method must return a non-null Map; any other result throws.
		 */
		Map execute(Map<String, String> request) {
			MethodDef methodDef = serviceHelper.getMethodDef(action);
			Method method = methodDef.getMethod();
			Object object = null;
			if (isHasTx()) {
				object = MagicFactory.getService(methodDef.getServiceDef().getService());
			} else {
				object = MagicFactory.getProxy(methodDef.getServiceDef().getService());
			}
			Class[] clazzes = method.getParameterTypes();
			Object[] paramsObject = new Object[clazzes.length];
			String[] values = getRequestValues(request);
			if (clazzes.length != values.length) {
				logger.debug("方法参数个数:" + clazzes.length + ", 接口上送个数" + values.length);
				throw new MagicException("参数数个数错误.");
			}
			Utils.request2methodParam(values, clazzes, paramsObject);
			Object result;
			try {
				result = method.invoke(object, paramsObject);
			} catch (IllegalAccessException e) {
				throw new MagicException("系统错误1", e);
			} catch (InvocationTargetException e) {
				// InvocationTargetException carries the exception thrown by the service method
				// itself, kept here as the cause.
				throw new MagicException("系统错误2", e);
			}
			if (null != result) {
				if (result instanceof Map) {
					return (Map) result;
				} else {
					logger.error("system error,tx success!");
					throw new MagicException("tx commit,接口类型必须返回Map");
				}
			} else {
				logger.error("system error,tx success!");
				throw new MagicException("tx commit,接口不能返回空");
			}
		}

		/**
		 * Equality uses serviceType only, which is also the key in handlesMap.
		 */
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			HandleDef handleDef = (HandleDef) o;
			if(!serviceType.equals(handleDef.serviceType))
				return false;
			return true;
		}

		public int hashCode() {
			return serviceType.hashCode();
		}
	}

	/**
	 * Equality and hash use name only, and two null names count as equal.
	 */
	public  class ParamDef {
		boolean nullable;

		String name;

		String description;

		String checkRef;

		ParamDef(String name, String description, String checkRef, boolean nullable) {
			this.name = name;
			this.description = description;
			this.checkRef = checkRef;
			this.nullable = nullable;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			ParamDef paramDef = (ParamDef) o;

			if (name != null ? !name.equals(paramDef.name) : paramDef.name != null) return false;

			return true;
		}

		@Override
		public int hashCode() {
			return name != null ? name.hashCode() : 0;
		}
	}

	/**
	 * Loads the configuration once, so parse errors surface as exceptions.
	 */
	public static void main(String[] args) {
		GatewayHandleConfig conf = new GatewayHandleConfig();
		conf.loadConf();
	}
}
