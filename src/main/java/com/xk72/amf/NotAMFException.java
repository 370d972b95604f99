package com.xk72.amf;

import java.io.IOException;

/**
 * Thrown when data is not AMF: an unknown version or type marker, a reference to nothing, or data
 * that ends too soon.
 */
public class NotAMFException extends IOException {

	public NotAMFException(String message) {
		super(message);
	}

}
