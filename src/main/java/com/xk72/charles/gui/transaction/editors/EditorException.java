package com.xk72.charles.gui.transaction.editors;

/**
 * Thrown when an edit can't be applied; the root cause says why.
 */
public class EditorException extends Exception {

	public EditorException(String message, Throwable rootCause) {
		super(message, rootCause);
	}

	public Throwable getRootCause() {
		return getCause();
	}

}
