package com.xk72.amf.rpc;

/**
 * A method called by a body of an AMF request: its target, its parameters (the body's value) and
 * the value the response answered it with, null when there is no answer.
 */
public final class AMFMethodCall {
	private final String target;
	private final Object parameters;
	private final Object result;

	public AMFMethodCall(String target, Object parameters, Object result) {
		this.target = target;
		this.parameters = parameters;
		this.result = result;
	}

	public String getTarget() {
		return target;
	}

	public Object getParameters() {
		return parameters;
	}

	public Object getResult() {
		return result;
	}

	/**
	 * A tree shows the call by its target.
	 */
	public String toString() {
		return target;
	}

}
