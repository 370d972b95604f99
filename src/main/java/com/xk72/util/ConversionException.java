package com.xk72.util;

/**
 * Thrown when text can't be converted to a type; the root cause says why.
 */
public class ConversionException extends Exception {

	public ConversionException(String message, Throwable rootCause) {
		super(message, rootCause);
	}

	public Throwable getRootCause() {
		return getCause();
	}

}
