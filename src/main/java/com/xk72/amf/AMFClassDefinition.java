package com.xk72.amf;

import java.util.List;

/**
 * The class of an object: its name ("" for an anonymous object) and, as AMF3 traits send them,
 * whether it is dynamic or externalizable and the names of its sealed members. Objects that an
 * AMF3 traits reference joins share one definition.
 */
public final class AMFClassDefinition {
	private String className;
	private final boolean dynamic;
	private final boolean externalizable;
	private final List<String> sealedNames;

	public AMFClassDefinition(String className, boolean dynamic, boolean externalizable, List<String> sealedNames) {
		this.className = className;
		this.dynamic = dynamic;
		this.externalizable = externalizable;
		this.sealedNames = sealedNames;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public boolean isDynamic() {
		return dynamic;
	}

	public boolean isExternalizable() {
		return externalizable;
	}

	public List<String> getSealedNames() {
		return sealedNames;
	}

}
