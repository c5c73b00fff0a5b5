package com.gd.si.mobile;

public interface MobileUserInf {
	/**
	 * Returned by checkToken on success. 700 means bad parameters and 701 a rejected token.
	 */
	int TOKEN_OK = 200;
	
	/**	
 	 * 刷新token
 	 */
	String refresh(String body);
	/**	
 	 * 检测Token 
 	 */
	int checkToken(String body);
	/**	
 	 * 删除 Token
 	 * 
 	 */
	void removeToken();
	
	/**
	 * 保存机构信息
	 * @param orgId
	 */
	void setMerchantId(String orgId) ;
}
