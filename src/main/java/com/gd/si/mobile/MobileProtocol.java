/*
 * Holds one handler entry parsed by MobileConf, with package-private fields that MobileConf
 * assigns directly.
 */
package com.gd.si.mobile;

import java.util.List;

/**
 * 移动开放接口 调用协议类
 *
 */
public class MobileProtocol {
	String serviceType ; 
	String service ;
	boolean isCheckUser ;
	boolean returnToken ;
	boolean isOut ;
	List<String> paramsNames ; 
	boolean noTx = false ;
	

	public String toString(){
		return "MobileProtocol :" + serviceType + "," + service + "," + isCheckUser;
	}
}
