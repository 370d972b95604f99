package com.xk72.charles.gui.transaction.viewers.common;

/**
 * A node of a viewer's tree: a value under a name, such as a member of a JSON object. The tree
 * shows the name.
 */
public class NamedValue {
	private final String name;
	private final Object value;
	private final Object shownValue;
	private final String typeName;

	public NamedValue(String name, Object value) {
		this(name, value, null, null);
	}

	/**
	 * A node whose value and type columns show shownValue and typeName in place of the value's own
	 * (which they keep where null).
	 */
	public NamedValue(String name, Object value, Object shownValue, String typeName) {
		this.name = name;
		this.value = value;
		this.shownValue = shownValue;
		this.typeName = typeName;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	public Object getShownValue() {
		return shownValue;
	}

	public String getTypeName() {
		return typeName;
	}

	public String toString() {
		return name;
	}
}
