/*
 * Holds one header of an AMF message: its name, its must-understand flag and its value, which the
 * deserializer reads in that order and the serializer writes back in the same order.
 */
package com.xk72.amf;

/**
 * A header of an AMF message.
 */
public final class AMFHeader {
	private String name;
	private boolean mustUnderstand;
	private Object value;

	public AMFHeader(String name, boolean mustUnderstand, Object value) {
		this.name = name;
		this.mustUnderstand = mustUnderstand;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isMustUnderstand() {
		return mustUnderstand;
	}

	public void setMustUnderstand(boolean mustUnderstand) {
		this.mustUnderstand = mustUnderstand;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

}
