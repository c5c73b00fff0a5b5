/*
 * Serves mobile gateway calls. It reads the client IP and request parameters, checks an optional
 * token, and validates version, charset, service, interface level, per-service parameters and, for
 * token-checked services, an MD5 signature. It then runs the configured handler and writes an XML
 * reply. The parameter map sits in a thread-local for the length of the call so that getRequestMap
 * can reach it, and the finally block clears both it and the login IP. For services that check
 * tokens, the handler's output is signed with the token's access key and the requested sign type.
 */
package com.gd.si.gateway;

import com.gd.magic.MagicFactory;
import com.gd.magic.Request;
import com.gd.magic.Response;
import com.gd.magic.Service;
import com.gd.si.log.LogUtil;
import com.gd.si.mobile.MobileUserInf;
import com.gd.si.mobile.MobileUserTokenService;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class GatewayMobileService implements Service {
	public final static String TOKEN = "token";
	public static final String IS_SUCCESS = "is_success";
	public static final String ERROR_MSG = "error_msg";
	public static final String SIGN_TYPE = "sign_type";

	static String is_success_t = "T";
	static String is_success_f = "F";
	static String C_CHARSET = "UTF-8";

	static Logger logger = Logger.getLogger(GatewayMobileService.class);

	GatewayHandleConfig conf = new GatewayHandleConfig();
	/**
	 * Holds the parsed parameters of the request being handled on this thread. It is set before
	 * any check and removed in finally, so a pooled thread never sees an earlier request's map.
	 */
	static ThreadLocal<Map<String, String>> threadLocal = new ThreadLocal<>();
	MobileUserTokenService userTokenService;

	public GatewayMobileService() {
		userTokenService = MagicFactory.getService(MobileUserTokenService.class);
	}

	@Override
	public void handleWebRequest(Request req, Response sres) {
		long beginTime = System.currentTimeMillis();

		String ip = Utils.getIp(req);
		MagicFactory.getHelper().setLoginIP(ip);

		Map<String, String> request = Utils.parseParams(req);
		threadLocal.set(request);

		Utils.printLog(ip, request);

		String retStr;
		Map<String, String> baseReturn = new HashMap<String, String>(2);

		String token = request.get(TOKEN);

		try {
			// A present but rejected token ends the call with the service's code as HTTP status
			// and no body. The finally block still runs.
			if (!checkToken(sres, token))
				return;

			if (checkParam(request, baseReturn)) {
				String service = request.get("service");

				GatewayHandleConfig.HandleDef handle = conf.getHandle(service);

				// checkParam has already passed, so handle is not null. checkToken lets a null
				// token through, so this is the point where a service that needs a token rejects
				// its absence with status 701.
				if (handle.getCheckToken() && token == null) {
					sres.setStatus(701);
					return;
				}

				// Success is marked before execute runs. If execute throws, the catch block
				// overwrites it with F.
				baseReturn.put(IS_SUCCESS, is_success_t);

				Map<String, String> ret = Utils.map2map(handle.execute(request));

				if (handle.getCheckToken()) {
					String signMethod = request.get(SIGN_TYPE);
					baseReturn.put(SIGN_TYPE, signMethod);

					// The signature covers the handler's output, not the request, and uses the
					// same access key the request was checked with.
					String sign = Utils.calcSign(ret, userTokenService.getAccessKey(token), signMethod);
					baseReturn.put("sign", sign);
				}
				retStr = Utils.genRespStr(request, baseReturn, ret);
			} else {
				// On a validation failure only is_success and error_msg are written, because
				// map2xml skips null maps.
				retStr = Utils.genRespStr(null, baseReturn, null);
			}
		} catch (Throwable throwable) {
			baseReturn.put(IS_SUCCESS, is_success_f);

			Utils.addErrorMsg(baseReturn, throwable);

			retStr = Utils.genRespStr(request, baseReturn, null);
			logger.debug("error:", throwable);
		} finally {
			threadLocal.remove();
			MagicFactory.getHelper().setLoginIP("");
		}

		LogUtil.logMessage("response:\n" + retStr);

		PrintWriter out = sres.getWriter();
		out.write(retStr);
		out.flush();
		logger.debug(String.format("[%s] handle finished. cost %d millisecond!", ip,
				(System.currentTimeMillis() - beginTime)));
	}

	/**
	 * Returns true when there is no token or the token service answers TOKEN_OK. Any other answer
	 * becomes the HTTP status.
	 */
	private boolean checkToken(Response sres, String token) {
		if (token != null) {
			int retCode = userTokenService.checkToken(token);
			if (retCode != MobileUserInf.TOKEN_OK) {
				logger.debug("retCode:" + retCode);

				sres.setStatus(retCode);

				return false;
			}
		}
		return true;
	}

	/**
	 * Returns null when called outside handleWebRequest, since the map is removed once a call
	 * finishes.
	 */
	public Map<String, String> getRequestMap() {
		return threadLocal.get();
	}

	/**
	 * 各种格式校验
	 */
	private boolean checkParam(Map<String, String> request, Map<String, String> baseReturn) {
		String version = request.get("version");
		String encoding = request.get("input_charset");
		String service = request.get("service");
		String sign = request.get("sign");

		// Checks run in a fixed order and the first failure wins. For example, version "2.1"
		// yields ILLEGAL_VERSION even if the charset is also wrong.
		if ("1.0".equals(version) == false) {
			baseReturn.put(IS_SUCCESS, is_success_f);
			baseReturn.put(ERROR_MSG, "ILLEGAL_VERSION");
			return false;
		}

		if (C_CHARSET.equals(encoding) == false) {
			baseReturn.put(IS_SUCCESS, is_success_f);
			baseReturn.put(ERROR_MSG, "ILLEGAL_CHARSET");
			return false;
		}

		GatewayHandleConfig.HandleDef handleDef = conf.getHandle(service);
		if (handleDef == null) {
			baseReturn.put(IS_SUCCESS, is_success_f);
			baseReturn.put(ERROR_MSG, "ILLEGAL_SERVICE");

			return false;
		}

		// Only handlers of level 99 may be reached through this gateway.
		if (99 != handleDef.getLevel()) {
			logger.debug("不是手机调用的接口");
			baseReturn.put(IS_SUCCESS, is_success_f);
			baseReturn.put(ERROR_MSG, "ILLEGAL_Interface");

			return false;
		}

		String ret = handleDef.checkParams(request);
		if (StringUtils.isNotBlank(ret)) {
			baseReturn.put(IS_SUCCESS, is_success_f);
			baseReturn.put(ERROR_MSG, ret);
			return false;
		}

		if (handleDef.getCheckToken()) {
			if ("MD5".equals(request.get(SIGN_TYPE)) == false) {
				baseReturn.put(IS_SUCCESS, is_success_f);
				baseReturn.put(ERROR_MSG, "ILLEGAL_SIGN_TYPE");
				return false;
			}

			String accessKey = userTokenService.getAccessKey(request.get(TOKEN));
			// The server signature is the filtered request parameters, sorted and joined, with the
			// access key appended, then MD5-hashed. A missing client sign never matches it.
			String serverSign = Utils.calcSign(request, accessKey, "MD5");

			if (serverSign.equals(sign) == false) {
				baseReturn.put(IS_SUCCESS, is_success_f);
				baseReturn.put(ERROR_MSG, "ILLEGAL_SIGN");

				logger.debug("signData:" + Utils.createLinkString(Utils.paraFilter(request)));
				logger.debug(String.format("server=%s  sign=%s", serverSign, sign));

				return false;
			}
		}
		return true;
	}

}
