// Stand-in for the host framework's (com.gd.magic.util) class, written from the project's callers.
package com.gd.magic.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;

/** Exception helpers. */
public class ExceptionUtil {

	/** The error a reflective call or a proxy wrapped. */
	public static Throwable trimInvocationException(Throwable t) {
		while ((t instanceof InvocationTargetException || t instanceof UndeclaredThrowableException)
				&& t.getCause() != null) {
			t = t.getCause();
		}
		return t;
	}

	/** The message to show for an error, or its class name when it has none. */
	public static String getErrorMsgForView(Throwable t) {
		return t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName();
	}
}
