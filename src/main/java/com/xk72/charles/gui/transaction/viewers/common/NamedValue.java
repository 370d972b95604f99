package com.xk72.charles.gui.transaction.viewers.common;

/**
 * A node of a viewer's tree: a value under a name, such as a member of a JSON object. The tree
 * shows the name.
 */
public class NamedValue {
	private final String name;
	private final Object value;

	public NamedValue(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	public String toString() {
		return name;
	}
}
