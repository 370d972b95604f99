package com.xk72.amf;

/**
 * A value sent as a reference to an object read before it in the same header or body.
 */
public final class AMFReference {
	private final AMFReferenceable referencee;

	public AMFReference(AMFReferenceable referencee) {
		this.referencee = referencee;
	}

	public AMFReferenceable getReferencee() {
		return referencee;
	}

}
