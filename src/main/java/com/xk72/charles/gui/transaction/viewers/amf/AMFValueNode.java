package com.xk72.charles.gui.transaction.viewers.amf;

import com.xk72.amf.AMFArray;
import com.xk72.amf.AMFBody;
import com.xk72.amf.AMFClassDefinition;
import com.xk72.amf.AMFHeader;
import com.xk72.amf.AMFObject;
import com.xk72.charles.gui.transaction.viewers.common.NamedValue;
import com.xk72.charles.gui.transaction.viewers.common.RenamableNode;
import com.xk72.charles.gui.transaction.viewers.common.ValueNode;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The node of a value held by its owner: the value of a header or a body (named by the header's
 * name or the body's target), a member of an object or array (key its name) or an element of an
 * array (key its index). A new value or name is written back into the owner.
 */
final class AMFValueNode extends NamedValue implements ValueNode, RenamableNode {
	private final Object owner;
	private Object key;
	private Object value;
	private Class type;

	AMFValueNode(Object owner, Object key) {
		super(null, null);
		this.owner = owner;
		this.key = key;
		if (owner instanceof AMFHeader) {
			value = ((AMFHeader)owner).getValue();
		}
		else if (owner instanceof AMFBody) {
			value = ((AMFBody)owner).getValue();
		}
		else if (key instanceof Integer) {
			value = ((AMFArray)owner).getValues().get((Integer)key);
		}
		else {
			value = getProperties().get(key);
		}
		type = value != null ? value.getClass() : null;
	}

	public String getName() {
		if (owner instanceof AMFHeader) {
			return ((AMFHeader)owner).getName();
		}
		else if (owner instanceof AMFBody) {
			return ((AMFBody)owner).getTarget();
		}
		return key instanceof Integer ? "[" + key + "]" : (String)key;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
		if (owner instanceof AMFHeader) {
			((AMFHeader)owner).setValue(value);
		}
		else if (owner instanceof AMFBody) {
			((AMFBody)owner).setValue(value);
		}
		else if (key instanceof Integer) {
			((AMFArray)owner).getValues().set((Integer)key, value);
		}
		else {
			getProperties().put((String)key, value);
		}
	}

	public Class getType() {
		return type;
	}

	public void setType(Class type) {
		this.type = type;
	}

	/**
	 * The member of an externalizable object keeps the type that its class writes.
	 */
	public boolean isTypeEditable() {
		return !(owner instanceof AMFObject && ((AMFObject)owner).getClassDefinition().isExternalizable());
	}

	/**
	 * Elements have no name, and the members of a class are named by its definition.
	 */
	public boolean isRenamable() {
		if (owner instanceof AMFObject) {
			AMFClassDefinition definition = ((AMFObject)owner).getClassDefinition();
			return !definition.isExternalizable() && !definition.getSealedNames().contains(key);
		}
		return !(key instanceof Integer);
	}

	/**
	 * A renamed member keeps its place among the others.
	 */
	public void setName(String name) {
		if (owner instanceof AMFHeader) {
			((AMFHeader)owner).setName(name);
		}
		else if (owner instanceof AMFBody) {
			((AMFBody)owner).setTarget(name);
		}
		else {
			Map<String, Object> properties = getProperties();
			Map<String, Object> members = new LinkedHashMap<>(properties);
			properties.clear();
			for (Map.Entry<String, Object> member : members.entrySet()) {
				properties.put(member.getKey().equals(key) ? name : member.getKey(), member.getValue());
			}
			key = name;
		}
	}

	private Map<String, Object> getProperties() {
		return owner instanceof AMFObject ? ((AMFObject)owner).getProperties() : ((AMFArray)owner).getProperties();
	}

	public String toString() {
		return getName();
	}

}
