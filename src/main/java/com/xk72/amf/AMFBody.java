package com.xk72.amf;

/**
 * A body of an AMF message. In a request the target names the method and the response is the
 * URI ("/1") that the answer's target starts with ("/1/onResult" or "/1/onStatus").
 */
public final class AMFBody {
	private String target;
	private String response;
	private Object value;

	public AMFBody(String target, String response, Object value) {
		this.target = target;
		this.response = response;
		this.value = value;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getResponse() {
		return response;
	}

	public void setResponse(String response) {
		this.response = response;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

}
