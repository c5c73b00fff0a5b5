/*
 * A MagicException whose error code is fixed when it is constructed and can only be read
 * afterwards.
 */
package com.gd.si.gw.gw8583;

import com.gd.magic.MagicException;

/**
 * 网关异常，带有返回给终端的错误码。
 */
public class GWException extends MagicException {

	private String errorCode;

	public GWException(String errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}
}
