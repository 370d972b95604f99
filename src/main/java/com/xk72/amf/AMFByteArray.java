/*
 * Wraps the raw bytes of an AMF3 ByteArray, which the serializer writes back as held.
 */
package com.xk72.amf;

/**
 * An AMF3 ByteArray.
 */
public final class AMFByteArray implements AMFReferenceable {
	private final byte[] bytes;

	public AMFByteArray(byte[] bytes) {
		this.bytes = bytes;
	}

	public byte[] getBytes() {
		return bytes;
	}

}
