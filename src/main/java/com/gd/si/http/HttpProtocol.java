/*
 * Holds an HTTP integration's configuration as string-keyed maps of partners, service codes,
 * views, request mappings and parameter keys; the fields are protected so same-package code such
 * as HttpInterceptor reads them directly.
 */
package com.gd.si.http;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * http协议定义
 *
 */
public class HttpProtocol {
	
	/*伙伴定义*/
	protected Map<String, PartnerInfo>          partnerInfo = new HashMap<String, PartnerInfo>();
	/*服务编码定义*/
	protected Map<String, String>       actions     = new HashMap<String, String>();
	
	/**服务页面定义*/
	protected Map<String, String>       views       = new HashMap<String, String>();
	
	/**request关联关系*/
	protected Map<String, String>       requests    = new HashMap<String, String>();
	
	/**请求参数*/
	protected Map<String, List<String>> actionParamKey = new HashMap<String, List<String>>();
	
	/**
	 * Plain map lookup; an unknown partner id returns null.
	 */
	public PartnerInfo getProtocolInfo(String partnerId) {
		return partnerInfo.get(partnerId);
	}
	
	public String getAction(String serviceType) {
		return actions.get(serviceType);
	}

}
