// Stand-in for the host framework's (com.gd.magic) class, written from the project's callers.
package com.gd.magic;

/** The framework's unchecked exception. */
public class MagicException extends RuntimeException {

	public MagicException(String message) {
		super(message);
	}

	public MagicException(String message, Throwable cause) {
		super(message, cause);
	}

	public MagicException(Throwable cause) {
		super(cause);
	}
}
