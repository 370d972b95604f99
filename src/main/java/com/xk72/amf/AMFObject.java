package com.xk72.amf;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An object (anonymous unless it is an {@link AMFTypedObject}): its members by name, in the order they were sent (sealed members first).
 */
public class AMFObject implements AMFReferenceable {
	private final AMFClassDefinition classDefinition;
	private final Map<String, Object> properties = new LinkedHashMap<>();
	/** Whether it was read as AMF3, so that it is written back as AMF3 inside AMF0 data too. */
	private final boolean amf3;

	public AMFObject(AMFClassDefinition classDefinition, boolean amf3) {
		this.classDefinition = classDefinition;
		this.amf3 = amf3;
	}

	public AMFClassDefinition getClassDefinition() {
		return classDefinition;
	}

	public Map<String, Object> getProperties() {
		return properties;
	}

	public boolean isAMF3() {
		return amf3;
	}

}
