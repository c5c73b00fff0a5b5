/*
 * Reads partner definitions from /conf/mobileHttpConf.xml on first use into a static map, and
 * sends partners signed trade notifications. notifyPartner looks up the partner through
 * getPartner, gets the signed field map from GatewayHandleService.genNotifyMap, and posts it as a
 * UTF-8 form through HttpServiceUtils.post, returning the HTTP status or 0 when the request fails.
 */
package com.gd.si.mobile;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.si.gateway.GatewayHandleService;
import com.gd.si.http.HttpServiceUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 接入伙伴的读取及通知。
 */
public class MobileHttpService {

	static Logger logger = Logger.getLogger(MobileHttpService.class);

	private static Map<String, Partner> partners;

	/**
	 * 伙伴定义来自/conf/mobileHttpConf.xml的partner节点，如
	 * {@code <partner id="" signKey="" version="" signType="MD5,SHA1" level="" ips=""/>}
	 */
	@SuppressWarnings("unchecked")
	public static synchronized Partner getPartner(String partnerId) {
		// Loads once, under the class lock, so concurrent first callers do not parse the file
		// twice.
		if (partners == null) {
			File file = MagicFactory.getDeployFile("/conf/mobileHttpConf.xml");
			Map<String, Partner> result = new HashMap<String, Partner>();
			try {
				for (Element e : (List<Element>) new SAXReader().read(file).getRootElement().selectNodes("partner")) {
					Partner partner = new Partner();
					partner.id = e.attributeValue("id");
					partner.signKey = e.attributeValue("signKey");
					partner.interfaceVersion = e.attributeValue("version");
					// signType defaults to MD5, and the first listed method is the one used for
					// notifications; a missing ips attribute gives an empty list, which allows any
					// address.
					partner.signMethods = Partner.split(e.attributeValue("signType", "MD5"));
					// Missing level means 0, the lowest level.
					partner.level = Integer.parseInt(e.attributeValue("level", "0"));
					partner.ips = Partner.split(e.attributeValue("ips"));
					result.put(partner.id, partner);
				}
			} catch (Exception e) {
				throw new MagicException("fail to load " + file, e);
			}
			// Assigned only after every element has parsed, so a failed load leaves the map null
			// and the next call tries again.
			partners = result;
		}
		// A null id still triggers the load, then returns null.
		return partnerId == null ? null : partners.get(partnerId);
	}

	/**
	 * 把交易信息签名后以表单方式通知伙伴，伙伴的应答放入response，返回http状态码
	 */
	public static int notifyPartner(String partnerId, String url, Map tradeInfo, StringBuilder response)
			throws UnsupportedEncodingException, GeneralSecurityException {
		Partner partner = getPartner(partnerId);
		if (partner == null) {
			throw new MagicException("no partner : " + partnerId);
		}
		Map<String, String> notifyMap = GatewayHandleService.genNotifyMap(partner, tradeInfo);
		try {
			return HttpServiceUtils.post(url, notifyMap, "UTF-8", response);
		} catch (UnsupportedEncodingException e) {
			throw e;
		} catch (IOException e) {
			logger.error("notify " + url + " failed", e);
			response.append(e.getMessage());
			// 0 is not an HTTP status, so callers can tell a failed connection from a server
			// reply; the error message goes into response.
			return 0;
		}
	}
}
