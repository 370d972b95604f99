package com.xk72.amf.rpc;

import com.xk72.amf.AMFBody;
import com.xk72.amf.AMFMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * The method calls of an AMF request, one for each of its bodies, in order.
 */
public final class AMFRPC$AMFMethodList {
	private final List<AMFMethodCall> methods = new ArrayList<>();

	/**
	 * Pairs each request body with the response body that answers it: the one whose target is the
	 * request body's response URI followed by "/onResult" or "/onStatus" (for a fault). The response
	 * is null when there is none.
	 */
	public AMFRPC$AMFMethodList(AMFMessage request, AMFMessage response) {
		for (AMFBody body : request.getBodies()) {
			Object result = null;
			if (response != null) {
				for (AMFBody answer : response.getBodies()) {
					String target = answer.getTarget();
					if (target.equals(body.getResponse() + "/onResult") || target.equals(body.getResponse() + "/onStatus")) {
						result = answer.getValue();
					}
				}
			}
			methods.add(new AMFMethodCall(body.getTarget(), body.getValue(), result));
		}
	}

	public AMFMethodCall get(int index) {
		return methods.get(index);
	}

	public int size() {
		return methods.size();
	}

}
