/*
 * Checks mobile tokens by loading the MobileUserToken stored under the token as its key.
 */
package com.gd.si.mobile;

import com.gd.magic.MagicFactory;
import com.gd.magic.Service;
import com.gd.magic.ejb3.EjbService;

/**
 * 手机端令牌检查，令牌记录为以令牌为主键的MobileUserToken。
 */
public class MobileUserTokenService implements Service {

	EjbService ejbService = MagicFactory.getService(EjbService.class);

	/**
	 * 200 : 令牌有效; 701 : 令牌不存在; 其它为令牌记录的状态
	 */
	public int checkToken(String token) {
		MobileUserToken userToken = ejbService.load(MobileUserToken.class, token);
		// A missing record gives 701; otherwise the record's own status is returned unchanged.
		return userToken == null ? 701 : userToken.getStatus();
	}

	public String getAccessKey(String token) {
		MobileUserToken userToken = ejbService.load(MobileUserToken.class, token);
		// Null when the token has no record.
		return userToken == null ? null : userToken.getAccessKey();
	}
}
