package com.xk72.amf;

import java.util.ArrayList;
import java.util.List;

/**
 * An AMF message (the body of an AMF HTTP request or response): a version, headers and bodies.
 */
public final class AMFMessage {
	private final int version;
	private final List<AMFHeader> headers = new ArrayList<>();
	private final List<AMFBody> bodies = new ArrayList<>();

	public AMFMessage(int version) {
		this.version = version;
	}

	public int getVersion() {
		return version;
	}

	public List<AMFHeader> getHeaders() {
		return headers;
	}

	public List<AMFBody> getBodies() {
		return bodies;
	}

	/**
	 * The name of the message's node in a tree.
	 */
	public String toString() {
		return "AMF Message";
	}

}
