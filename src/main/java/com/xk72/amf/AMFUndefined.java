package com.xk72.amf;

/**
 * The AMF undefined value, which differs from null.
 */
public final class AMFUndefined implements AMFSimpleValue {

	public String toString() {
		return "undefined";
	}

}
