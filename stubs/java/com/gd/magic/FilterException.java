// Stand-in for the host framework's (com.gd.magic) class, written from the project's callers.
package com.gd.magic;

/** Wraps an error for logging, keeping its message and stack. */
public class FilterException extends MagicException {

	public FilterException(Throwable cause) {
		super(cause);
	}
}
