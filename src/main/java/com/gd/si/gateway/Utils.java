/*
 * Static helpers for the gateway. They read request parameters and the client IP, turn handler
 * results into string maps, map exceptions to error messages and render the XML reply. Signing
 * always goes through paraFilter, then createLinkString, then appends the key and hashes the
 * result. genRespStr writes the base, request and response maps as sections under a data root,
 * using the nested XMLUtils.
 */
package com.gd.si.gateway;

import com.gd.magic.MagicException;
import com.gd.magic.Request;
import com.gd.magic.util.ExceptionUtil;
import com.gd.si.mobile.MJSONFormatter;
import com.gd.magic.util.JSONParser;
import com.gd.magic.util.StringUtil;
import com.gd.si.log.LogUtil;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public abstract class Utils {
	static Logger logger = Logger.getLogger(Utils.class);
	private static abstract class XMLUtils {
		static String indentStr(int indent) {
			return StringUtil.lengthFix("", indent, ' ', true);
		}

		/**
		 * Writes nothing for a null or empty map. A blank name writes the entries directly, with
		 * no wrapper element. Children are indented by indent plus the name's length, so "request"
		 * at indent 6 gives 13. Empty keys are skipped, and keys and values are XML-escaped.
		 */
		static void map2xml(StringBuilder sb, Map<String, String> map, String name, int indent) {
			if (null == map || map.isEmpty())
				return;

			boolean hasMapName = true;

			// Makes each block start on a new line, since genRespStr appends "<data>" without one.
			if (sb.charAt(sb.length() - 1) != '\n')
				sb.append('\n');

			if (StringUtils.isBlank(name)) {
				hasMapName = false;
			} else {
				sb.append(indentStr(indent));
			}

			if (hasMapName)
				sb.append("<" + name + ">\n");
			final String childIndent = indentStr(indent + name.length());

			for (String k : map.keySet()) {
				if (StringUtils.isEmpty(k)) {
					logger.debug("ignore:" + k);
					continue;
				}

				String tag = StringEscapeUtils.escapeXml(k);
				sb.append(String.format("%s<%s>%s</%s>\n", childIndent, tag, StringEscapeUtils.escapeXml(map.get(k)), tag));
			}

			if (hasMapName) {
				sb.append(indentStr(indent));
				sb.append("</" + name + ">\n");
			}
		}
	}
	/**
	 * Converts the string at each index into the matching type through JSONParser, passing the
	 * component type for array types. Both request and params must hold at least types.length
	 * entries.
	 */
	static void request2methodParam(String[] request, Class[] types, Object[] params) {
		for (int i = 0; i < types.length; ++i)
			params[i] = JSONParser.strToObject(request[i], types[i], types[i].getComponentType());
	}

	/**
	 * Sections come in a fixed order: base fields, then request, then response. A null or empty
	 * map leaves its section out. The indent of 6 equals the length of "<data>".
	 */
	static String genRespStr(Map<String, String> request, Map<String, String> baseReturn, Map<String, String> response) {
		StringBuilder sb = new StringBuilder();

		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");

		int indent = "<data>".length();
		sb.append("<data>");
		XMLUtils.map2xml(sb, baseReturn, "", indent);
		XMLUtils.map2xml(sb, request, "request", indent);
		XMLUtils.map2xml(sb, response, "response", indent);

		sb.append("</data>");
		return sb.toString();
	}

	/**
	 * Sorts keys, joins them as key=value&, then drops the trailing ampersand. For example, {b=2,
	 * a=1} gives "a=1&b=2" and an empty map gives "". Values are not URL-encoded.
	 */
	public static String createLinkString(Map<String, String> params) {
		List<String> keys = new ArrayList<String>(params.keySet());
		Collections.sort(keys);

		StringBuilder builder = new StringBuilder();

		for (int i = 0; i < keys.size(); i++) {
			String key = keys.get(i);
			String value = params.get(key);
			builder.append(String.format("%s=%s&", key, value));
		}

		int end = builder.length();
		end = end > 0 ? end - 1 : end;

		return builder.substring(0, end);
	}

	/**
	 * Maps the name MD5 to code 1 and SHA1 to code 3. Any other name returns an empty string.
	 */
	public static String calcSign(Map<String, String> sPara, String key, String type) {
		if ("MD5".equals(type)) {
			return calcSign(sPara, key, 1);
		}
		if ("SHA1".equals(type)) {
			return calcSign(sPara, key, 3);
		}
		logger.debug("not support: " + type);
		return "";
	}

	/**
	 * 生成签名结果
	 *
	 * @param sPara    要签名的数组
	 * @param key      密钥
	 * @param type     签名方式
	 * @return 签名结果字符串
	 */
	public static String calcSign(Map<String, String> sPara, String key, int type) {
		Map<String, String> request = paraFilter(sPara);
		String prestr = createLinkString(request);

		logger.debug(String.format("[signData] [%s]", prestr));

		// The key is appended directly, with no separator. For example, "a=1&b=2" with key k
		// hashes "a=1&b=2k".
		prestr = prestr + key;

		String mysign = "";
		if (type == 1) {
			mysign = DigestUtils.md5Hex(prestr);
		} else if (type == 3) {
			// shaHex produces a lowercase SHA-1 hex digest, as md5Hex does for MD5.
			mysign = DigestUtils.shaHex(prestr);
		} else {
			logger.debug(type + " not support sign_type!");
		}

		return mysign;
	}

	/**
	 * 除去数组中的空值和签名参数
	 *
	 * @param stringMap 签名参数组
	 * @return 去掉空值与签名参数后的新签名参数组
	 */
	public static Map<String, String> paraFilter(Map<String, String> stringMap) {
		// Builds a new map, so the caller's map is left unchanged. It drops null, empty and
		// literal "null" values, plus the sign and sign_type keys in any letter case, so a
		// signature never covers itself.
		Map<String, String> result = new HashMap<String, String>(stringMap.size());

		if (stringMap == null || stringMap.size() <= 0) {
			return result;
		}

		for (String key : stringMap.keySet()) {
			String value = stringMap.get(key);
			if (value == null || value.equals("") || "null".equals(value) || key.equalsIgnoreCase("sign")
					|| key.equalsIgnoreCase("sign_type")) {
				continue;
			}
			result.put(key, value);
		}

		return result;
	}

	/**
	 * Unwraps invocation wrappers first. An AssertionError passes its view message through. A
	 * class named ConstraintViolationException, matched by simple name in any package, gets the
	 * duplicate-transaction text. Everything else becomes system_err.
	 */
	static void addErrorMsg(Map<String, String> retMap, Throwable throwable) throws MagicException {
		Throwable newThrowable = ExceptionUtil.trimInvocationException(throwable);
		if (newThrowable instanceof AssertionError) {
			String msg = ExceptionUtil.getErrorMsgForView(newThrowable);
			logger.debug("msg:" + msg);

			retMap.put(GatewayMobileService.ERROR_MSG, msg);
		} else if (newThrowable.getClass().getSimpleName().equalsIgnoreCase("ConstraintViolationException")) {
			retMap.put(GatewayMobileService.ERROR_MSG, "重复提交的交易");
		} else {
			retMap.put(GatewayMobileService.ERROR_MSG, "system_err");
		}
	}

	/**
	 * Prints sample strings. It parses lines of the form [key]=[value] by stripping the outer
	 * brackets and splitting on "]=[", then prints link strings with and without paraFilter and a
	 * URL-encoded query. The first str2 is replaced before it is used.
	 */
	public static void main(String[] args) throws UnsupportedEncodingException {
		String str = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + "<data>\n"
				+ "      <sign>2f34765b5bf9de0b91b3ece954a43780</sign>\n" + "      <is_success>T</is_success>\n"
				+ "      <sign_type>MD5</sign_type>\n" + "      <request>\n"
				+ "             <sign_type>MD5</sign_type>\n"
				+ "             <notify_url>http://www.baidu.com</notify_url>\n"
				+ "             <input_charset>UTF-8</input_charset>\n"
				+ "             <order_id>20170718000003</order_id>\n" + "             <version>2.1</version>\n"
				+ "             <sign>1153023c272add92f7d8ebcceabf03b5</sign>\n"
				+ "             <amount>100</amount>\n"
				+ "             <business_time>2017-07-17 12:59:36</business_time>\n"
				+ "             <order_desc>IPHONE</order_desc>\n" + "             <pay_type>wx</pay_type>\n"
				+ "             <service>push</service>\n"
				+ "             <partner>111222333444555</partner>\n"
				+ "             <merchant_id>99911010019</merchant_id>\n" + "      </request>\n"
				+ "      <response>\n" + "              <errCode>00</errCode>\n"
				+ "              <orderNo>2920170718000003</orderNo>\n"
				+ "              <errCodeDes>推送订单成功</errCodeDes>\n"
				+ "              <codeStr>weixin://wxpay/bizpayurl?pr=mkW9mQf</codeStr>\n" + "      </response>\n"
				+ "</data>";

		System.out.println(StringEscapeUtils.escapeXml(str));

		String str2 = "[sign_type]=[MD5]\n" + "[notify_url]=[http://www.baidu.com]\n"
				+ "[input_charset]=[UTF-8]\n" + "[order_id]=[20170718000003]\n" + "[version]=[2.1]\n"
				+ "[sign]=[1153023c272add92f7d8ebcceabf03b5]\n" + "[amount]=[100]\n"
				+ "[business_time]=[2017-07-17 12:59:36]\n" + "[order_desc]=[IPHONE]\n" + "[pay_type]=[wx]\n"
				+ "[service]=[push]\n" + "[partner]=[111222333444555]\n" + "[merchant_id]=[99911010019]";

		str2 = "[sign]=[a32d754b229ff3815f0d5b4ca24cef05]\n" + "[sign_type]=[MD5]\n" + "[input_charset]=[UTF-8]\n"
				+ "[service]=[query]\n" + "[partner]=[100000000000000]\n" + "[order_id]=[292017080900026718]\n"
				+ "[merchant_id]=[99911010019]\n" + "[version]=[N2]";

		String[] strs = str2.split("\n");
		String ret = "";
		String ret2 = "";
		Map<String, String> map = new HashMap<String, String>();

		for (String _str : strs) {
			String tmp = _str.substring(1, _str.length() - 1);
			String[] array = tmp.split("\\]=\\[");

			ret += String.format("%s=%s&", array[0], URLEncoder.encode(array[1], "UTF-8"));
			map.put(array[0], array[1]);
			ret2 += String.format("\"%s=%s\",\n", array[0], array[1]);
		}

		System.out.println("aaa:" + StringEscapeUtils.escapeXml(createLinkString(paraFilter(map))));
		System.out.println("bbb:" + createLinkString(map));

		System.out.println("");
		System.out.println("");
		System.out.println(ret2);

		System.out.println("");
		System.out.println("");
		System.out.println(StringEscapeUtils.escapeHtml(ret));

		str = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
				"<data>\n" +
				"      <error_msg>ILLEGAL_SIGN</error_msg>\n" +
				"      <is_success>F</is_success>\n" +
				"</data>";

		System.out.println(StringEscapeUtils.escapeHtml(str));
	}

	/**
	 * Turns each value into JSON text through MJSONFormatter and drops values rendered as "null".
	 * A quoted string loses its leading quote, has Java escapes undone and loses its trailing
	 * quote, and is dropped if empty. For example, "\"abc\"" becomes abc, while numbers stay as
	 * their JSON text.
	 */
	public static Map<String, String> map2map(Map response) {
		Map<String, String> result = new HashMap<String, String>(response.size());
		for (Object key : response.keySet()) {
			String k = key.toString();
			String v = MJSONFormatter.objectToStr(response.get(key));
			if ("null".equals(v)) {
				logger.debug("ignore  null:" + k);
				continue;
			}
			if (v.startsWith("\"")) {
				v = StringEscapeUtils.unescapeJava(v.substring(1));
				if (v.endsWith("\"")) {
					v = v.substring(0, v.length() - 1);
				}

				if (StringUtils.isEmpty(v)) {
					logger.debug(("ignore  Empty:" + k));
					continue;
				}
			}
			result.put(k, v);
		}

		return result;
	}

	/**
	 * Prefers the forwarded-for header and falls back to the socket address. A loopback address is
	 * replaced by the local host address, or by null if that lookup fails.
	 */
	public static String getIp(Request request) {
		String ipAddress = request.getHeader("x-forwarded-for");

		if (StringUtils.isNotBlank(ipAddress) || "unknown".equalsIgnoreCase(ipAddress))
			ipAddress = request.getHeader("X-Forwarded-For");

		if (StringUtils.isBlank(ipAddress) || "unknown".equalsIgnoreCase(ipAddress)) {
			ipAddress = request.getRemoteAddr();
			if (ipAddress.equals("127.0.0.1")) {
				// 根据网卡取本机配置的IP
				InetAddress inet = null;
				try {
					inet = InetAddress.getLocalHost();
					ipAddress = inet.getHostAddress();
				} catch (UnknownHostException e) {
					ipAddress = null;
					e.printStackTrace();
				}
			}
		}

		// 对于通过多个代理的情况，第一个IP为客户端真实IP,多个IP按照','分割
		if (StringUtils.isNotBlank(ipAddress) && ipAddress.length() > 15) { // "***.***.***.***".length() = 15
			if (ipAddress.indexOf(",") > 0) {
				GatewayHandleService.logger.debug("ips:" + ipAddress);

				ipAddress = ipAddress.substring(0, ipAddress.indexOf(","));
			}
		}
		return ipAddress;
	}

	/**
	 * Keeps one string per parameter name, as returned by getParameter.
	 */
	public static Map<String, String> parseParams(Request req) {
		Map map = req.getParameterMap();

		Map<String, String> result = new HashMap<String, String>(map.size());

		for (Object obj : map.keySet()) {
			String key = (String) obj;
			result.put(key, req.getParameter(key));
		}

		return result;
	}


	/**
	 * Logs one line for the IP, then one bracketed key and value line per parameter.
	 */
	public static void printLog(String ip, Map<String, String> request) {
		LogUtil.logMessage(String.format("  [%s] request:", ip));
		for (Map.Entry<String, String> entry : request.entrySet())
			LogUtil.logMessage(String.format("      [%s]=[%s]", entry.getKey(), entry.getValue()));
	}
}
