/*
 * Runs a proxied service method locally, then posts its result to a partner's HTTP endpoint. The
 * action name, built from the declaring class and method, must map to a service type in the loaded
 * protocol. The result is serialized to JSON and encrypted with the partner's DES key. The
 * parameters are MD5-signed with the partner's sign key and sent to the url.
 */
package com.gd.si.http;

import com.gd.magic.MagicException;
import com.gd.magic.kernel.ServiceInterceptor;
import com.gd.si.mobile.MJSONFormatter;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import net.sf.cglib.proxy.MethodProxy;

import org.apache.log4j.Logger;

public class HttpInterceptor extends ServiceInterceptor {

	private static Logger      logger   = Logger
			.getLogger(HttpInterceptor.class);

	private String             url;

	private String             partner;

	private HttpProtocol       protocol = HttpServiceUtils.loadConf();

	public HttpInterceptor(String url, String partner) {
		this.url = url;
		this.partner = partner;
	}

	public Object intercept(Method method, Object[] args, MethodProxy proxy)
			throws Throwable {

		String clsName = method.getDeclaringClass().getSimpleName();
		// Example: class OrderService with method query gives the action name orderService_query.
		clsName = clsName.substring(0, 1).toLowerCase() + clsName.substring(1);

		String actionName = clsName + '_' + method.getName();

		String serviceType = protocol.requests.get(actionName);
		// Checked before the target runs, so an unmapped action never executes the method.
		if (serviceType == null) {
			logger.error("actionName:" + actionName + ",没有定义serviceType");

			throw new MagicException(actionName + " 没有对应的  serviceType");
		}

		Object result = method.invoke(target, args);

		Map<String, String> request = new HashMap<String, String>();
		request.put("respCode", "success");
		request.put("errorMesg", "");

		PartnerInfo protocolInfo = protocol.getProtocolInfo(partner);
		// An unknown partner leaves protocolInfo null and throws NullPointerException here.
		String charset = protocolInfo.charset;
		request.put("service_type", serviceType);

		String encryptedJson = HttpServiceUtils.encrypt(protocolInfo.desKey,
				MJSONFormatter.objectToStr(result, true), protocolInfo.charset);
		request.put("request_json", encryptedJson);

		request.put("partner", partner);
		request.put("charset", charset);

		// The signature covers respCode, errorMesg, service_type, request_json, partner and
		// charset; sign and signMethod are added after signing.
		String signData = HttpServiceUtils.getUrlStr(request, true, null);
		String sign = HttpServiceUtils.md5Sign(signData, protocolInfo.signKey,
				charset);
		request.put("sign", sign);
		request.put("signMethod", "md5");

		return HttpServiceUtils._send(request, url, charset);
	}

}
