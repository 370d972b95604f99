package com.xk72.amf;

/**
 * An object of a named class. An externalizable one holds the value its class writes under one
 * member: "source" for an ArrayCollection, "object" for an ObjectProxy.
 */
public final class AMFTypedObject extends AMFObject {

	public AMFTypedObject(AMFClassDefinition classDefinition, boolean amf3) {
		super(classDefinition, amf3);
	}

}
