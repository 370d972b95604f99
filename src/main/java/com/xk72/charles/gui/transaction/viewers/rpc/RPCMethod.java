package com.xk72.charles.gui.transaction.viewers.rpc;

/**
 * One remote call: the method's name and parameters from the request, its result or error from
 * the response. A tree shows it by its name.
 */
public class RPCMethod {
	private String methodName;
	private Object parameters;
	private Object result;
	private Object error;

	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public Object getParameters() {
		return parameters;
	}

	public void setParameters(Object parameters) {
		this.parameters = parameters;
	}

	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		this.result = result;
	}

	public Object getError() {
		return error;
	}

	public void setError(Object error) {
		this.error = error;
	}

	public String toString() {
		return methodName;
	}
}
