/*
 * Serves one gateway request from end to end. It parses the parameters and runs the checks in
 * checkParam. It then executes the configured handler, signs the result with the partner's key and
 * writes the response text. While a request runs, the request map and partner id sit in
 * thread-locals, readable through getRequestMap and getPId, and are cleared in finally. A failed
 * check or any thrown error still produces a response, with is_success F and an error message.
 */
package com.gd.si.gateway;

import com.gd.magic.MagicFactory;
import com.gd.magic.Request;
import com.gd.magic.Response;
import com.gd.magic.Service;
import com.gd.si.log.LogUtil;
import com.gd.si.mobile.MobileHttpService;
import com.gd.si.mobile.Partner;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class GatewayHandleService implements Service {

	static String is_success_t = "T";
	static String is_success_f = "F";
	static String C_CHARSET = "UTF-8";
	static Logger logger = Logger.getLogger(GatewayHandleService.class);

	/**
	 * Each service instance holds its own config object, loaded lazily on the first getHandle.
	 */
	GatewayHandleConfig conf = new GatewayHandleConfig();

	/**
	 * Static, so code running on the same thread, such as the invoked handler, can read the
	 * current request. It is removed in finally so a pooled thread does not carry it into the next
	 * request.
	 */
	static ThreadLocal<Map<String, String>> threadLocal = new ThreadLocal<Map<String, String>>();
	static ThreadLocal<String> partner = new ThreadLocal<String>();

	public void handleWebRequest(Request req, Response sres) {
		logger.debug("handleWebRequest begin!");
		long beginTime = System.currentTimeMillis();
		String ip = Utils.getIp(req);
		// The login IP is set per request and reset to "" in finally.
		MagicFactory.getHelper().setLoginIP(ip);
		Map<String, String> request = Utils.parseParams(req);
		threadLocal.set(request);
		Utils.printLog(ip, request);
		Map<String, String> baseReturn = new HashMap<String, String>(2);
		String retStr;
		try {
			// When the checks fail, baseReturn already holds is_success F and error_msg, and the
			// response is built without the request or a result.
			if (checkParam(ip, request, baseReturn)) {
				String service = request.get("service");
				GatewayHandleConfig.HandleDef handle = conf.getHandle(service);

				// Set before execute; if execution or signing throws, the catch block overwrites
				// it with F.
				baseReturn.put("is_success", is_success_t);

				String partnerId = request.get("partner");
				GatewayHandleService.partner.set(partnerId);
				Map<String, String> ret = Utils.map2map(handle.execute(request));
				String signMethod = request.get("sign_type");
				// Partner is known to be non-null here because checkParam passed.
				Partner partner = MobileHttpService.getPartner(partnerId);
				String sign = Utils.calcSign(ret, partner.getSignKey(), signMethod);
				baseReturn.put("sign_type", signMethod);
				baseReturn.put("sign", sign);

				retStr = Utils.genRespStr(request, baseReturn, ret);
			} else {
				retStr = Utils.genRespStr(null, baseReturn, null);
			}
		} catch (Throwable throwable) {
			baseReturn.put("is_success", is_success_f);
			Utils.addErrorMsg(baseReturn, throwable);
			retStr = Utils.genRespStr(request, baseReturn, null);
			logger.debug("error:", throwable);
		} finally {
			threadLocal.remove();
			partner.remove();
			MagicFactory.getHelper().setLoginIP("");
		}

		// The response is written after the thread-locals are cleared.
		LogUtil.logMessage("response:\n" + retStr);
		PrintWriter out = sres.getWriter();
		out.write(retStr);
		out.flush();
		logger.debug(String.format("[%s] handle finished. cost %d millisecond!", ip, System.currentTimeMillis() - beginTime));
	}

	public Map<String, String> getRequestMap() {
		// Returns null outside handleWebRequest on this thread.
		return threadLocal.get();
	}

	/**
	 * Runs the checks in a fixed order. The first failure records error_msg and clears needCheck,
	 * so every later check is skipped. The short-circuit && keeps partner and handleDef from being
	 * dereferenced when they are null. For example, an unknown partner gives ILLEGAL_PARTNER, and
	 * partner.checkIp is never evaluated.
	 */
	private boolean checkParam(String ip, Map<String, String> request, Map<String, String> baseReturn) {
		String version = request.get("version");
		String encoding = request.get("input_charset");
		String partnerId = request.get("partner");
		String service = request.get("service");
		String sign = request.get("sign");
		String signMethod = request.get("sign_type");

		Partner partner = MobileHttpService.getPartner(partnerId);

		boolean needCheck = true;
		if (null == partner) {
			baseReturn.put("is_success", is_success_f);
			baseReturn.put("error_msg", "ILLEGAL_PARTNER");
			needCheck = false;
		}

		boolean checkPassed = needCheck && partner.checkIp(ip);
		if (needCheck && !checkPassed) {
			baseReturn.put("is_success", is_success_f);
			baseReturn.put("error_msg", "ILLEGAL_CLIENT_IP");
			needCheck = false;
		}

		checkPassed = needCheck && (StringUtils.isNotBlank(version) && version.equals(partner.getInterfaceVersion()));
		if (needCheck && !checkPassed) {
			baseReturn.put("is_success", is_success_f);
			baseReturn.put("error_msg", "ILLEGAL_VERSION");
			needCheck = false;
		}

		// The charset must equal "UTF-8" exactly, since the comparison is case-sensitive.
		checkPassed = needCheck && (StringUtils.isNotBlank(encoding) && C_CHARSET.equals(encoding));
		if (needCheck && !checkPassed) {
			baseReturn.put("is_success", is_success_f);
			baseReturn.put("error_msg", "ILLEGAL_CHARSET");
			needCheck = false;
		}

		checkPassed = needCheck && (StringUtils.isNotBlank(signMethod) && partner.checkSignMethod(signMethod));
		if (needCheck && !checkPassed) {
			baseReturn.put("is_success", is_success_f);
			baseReturn.put("error_msg", "ILLEGAL_SIGN_TYPE");
			needCheck = false;
		}

		// Called even after an earlier failure, so the config load is triggered either way.
		GatewayHandleConfig.HandleDef handleDef = conf.getHandle(service);
		checkPassed = needCheck && (handleDef != null);
		if (needCheck && !checkPassed) {
			baseReturn.put("is_success", is_success_f);
			baseReturn.put("error_msg", "ILLEGAL_SERVICE");
			needCheck = false;
		}

		checkPassed = needCheck && partner.checkLevel(handleDef.getLevel());
		if (needCheck && !checkPassed) {
			baseReturn.put("is_success", is_success_f);
			baseReturn.put("error_msg", "PERMISSION_DENIED");
			needCheck = false;
		}

		if (needCheck) {
			String ret = handleDef.checkParams(request);
			if (StringUtils.isNotBlank(ret)) {
				baseReturn.put("is_success", is_success_f);
				baseReturn.put("error_msg", ret);
				needCheck = false;
			}
		}

		if (needCheck) {
			// Signs the incoming request with the partner's key; an absent sign never equals the
			// computed one.
			String serverSign = Utils.calcSign(request, partner.getSignKey(), signMethod);
			if (!serverSign.equals(sign)) {
				baseReturn.put("is_success", is_success_f);
				baseReturn.put("error_msg", "ILLEGAL_SIGN");
				logger.debug("signData:" + Utils.createLinkString(Utils.paraFilter(request)));
				logger.debug(String.format("server=%s  sign=%s", serverSign, sign));
				needCheck = false;
			}
		}
		return needCheck;
	}

	public String getPId() {
		return partner.get();
	}

	/**
	 * Copies the response and adds sign_type, input_charset and version. The signature is computed
	 * over the map after these are added and is stored last.
	 */
	public static Map<String, String> genNotifyMap(Partner partner, Map response) {
		Map<String, String> newMap = Utils.map2map(response);
		String sign_type = partner.getStrSignMethod();
		newMap.put("sign_type", sign_type);
		newMap.put("input_charset", "UTF-8");
		newMap.put("version", partner.getInterfaceVersion());
		newMap.put("sign", Utils.calcSign(newMap, partner.getSignKey(), sign_type));
		return newMap;
	}

}
