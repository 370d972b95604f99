package com.xk72.charles.gui.transaction.viewers.common;

import com.xk72.charles.gui.transaction.editors.EditorException;

/**
 * A node of a viewer's tree whose value, and the type that edited text is converted to, can be
 * changed.
 */
public interface ValueNode {
	Object getValue();

	void setValue(Object value) throws EditorException;

	/**
	 * The type that edited text is converted to, or null to keep the text as it is.
	 */
	Class getType();

	void setType(Class type);

	boolean isTypeEditable();
}
