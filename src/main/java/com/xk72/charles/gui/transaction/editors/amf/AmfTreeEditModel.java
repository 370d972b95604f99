/*
 * Makes the AMF tree-table editable: column 0 renames nodes, column 1 switches a value's type, and
 * column 2 edits the value itself. isCellEditable decides which cells of each node accept edits.
 * setValueAt applies edits to the ValueNode and converts typed-in text to the node's type.
 * Failures are reported through CharlesContext.error and not thrown, so the call returns normally
 * after a rejected edit.
 */
package com.xk72.charles.gui.transaction.editors.amf;

import com.xk72.amf.AMFDate;
import com.xk72.amf.AMFEditableValue;
import com.xk72.amf.AMFSimpleValue;
import com.xk72.amf.AMFTypedObject;
import com.xk72.amf.AMFUndefined;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.transaction.editors.EditorException;
import com.xk72.charles.gui.transaction.viewers.amf.AMFTreeTableModel;
import com.xk72.charles.gui.transaction.viewers.common.RenamableNode;
import com.xk72.charles.gui.transaction.viewers.common.ValueNode;
import com.xk72.util.ConversionException;
import com.xk72.util.Conversions;

import java.text.ParseException;
import java.util.Date;

public final class AmfTreeEditModel extends AMFTreeTableModel {

	public AmfTreeEditModel(Object amfObject) {
		super(amfObject);
	}

	/**
	 * Only ValueNode cells are editable. The value column accepts simple AMF values, dates,
	 * strings, numbers, booleans and typed objects. The type column requires the node to allow
	 * type changes and to hold null or a simple scalar, so any other value keeps its type.
	 */
	public final boolean isCellEditable(Object node, int column) {
		if (node instanceof ValueNode) {
			ValueNode wrapper = (ValueNode)node;
			if (column == 2) {
				Object value = wrapper.getValue();
				if (value instanceof AMFEditableValue || value instanceof AMFDate || value instanceof String ||
						 value instanceof Number || value instanceof Boolean || value instanceof AMFTypedObject) {
					return true;
				}
			} else if (column == 1) {
				if (wrapper.isTypeEditable()) {
					Object value = wrapper.getValue();
					if (value == null || value instanceof AMFSimpleValue || value instanceof String ||
							value instanceof Number || value instanceof Boolean) {
						return true;
					}
				}
			} else if (column == 0) {
				if (node instanceof RenamableNode) {
					if (((RenamableNode)node).isRenamable()) return true;
				}
			}
		}
		return false;
	}

	public final void setValueAt(Object value, Object node, int column) {
		if (node instanceof ValueNode) {
			if (column == 2) {
				ValueNode wrapper = (ValueNode) node;
				Object objectValue = wrapper.getValue();

				// For a typed object, the entered text becomes its class name and the object's
				// members are left untouched.
				if (objectValue instanceof AMFTypedObject) {
					((AMFTypedObject)objectValue).getClassDefinition().setClassName((String) value);
				} else {
					try {
						Class valueType = wrapper.getType();
						// Cell text is converted to the node's current type; for example, "3.5" on
						// a Double node becomes 3.5. With no type recorded, the value is stored as
						// given.
						if (value instanceof String && valueType != null) {
							try {
								value = Conversions.convert((String)value, valueType);
							} catch (ConversionException exception) {
								// Conversion failures are rethrown with their root cause, so the
								// handler below can tell a ParseException format problem from
								// other errors.
								throw new EditorException("Failed to convert to the correct type", exception.getRootCause() != null ? exception.getRootCause() : exception);
							}
						}
						wrapper.setValue(value);
					} catch (EditorException exception) {
						if (exception.getRootCause() != null && exception.getRootCause() instanceof ParseException) {
							CharlesContext.getInstance().error("The value is not in the correct format: " + exception.getRootCause().getMessage());
						} else {
							CharlesContext.getInstance().error("An error occurred updating the value: " + exception.getMessage());
						}
					}
				}
			} else if (column == 1) {
				// The type names compared below are the strings offered by the editor's type
				// combo. A name that matches no branch changes nothing.
				String type = (String) getValueAt(node, column);
				// Choosing the type already shown does nothing, so the current value is not
				// reconverted.
				if (type == null || value == null || !type.equals(value)) {
					ValueNode wrapper = (ValueNode)node;
					Object valueObject = wrapper.getValue();
					try {
						if (value.equals("Null")) {
							wrapper.setValue(null);
							wrapper.setType(null);
						} else if (value.equals("Undefined")) {
							wrapper.setValue(new AMFUndefined());
							wrapper.setType(AMFUndefined.class);
						} else if (value.equals("Boolean")) {
							if (valueObject != null) {
								wrapper.setValue(new Boolean(valueObject.toString()));
							} else {
								wrapper.setValue(Boolean.FALSE);
							}
							wrapper.setType(Boolean.class);
						} else if (value.equals("Number")) {
							// Number parses the old text as a double: "42" becomes 42.0, and
							// non-numeric text such as "abc" becomes 0.0.
							if (valueObject != null) {
								try {
									wrapper.setValue(new Double(valueObject.toString()));
								} catch (NumberFormatException exception) {
									wrapper.setValue(new Double(0.0));
								}
							} else {
								wrapper.setValue(new Double(0.0));
							}
							wrapper.setType(Double.class);
						} else if (value.equals("String")) {
							if (valueObject != null) {
								wrapper.setValue(valueObject.toString());
							} else {
								wrapper.setValue("");
							}
							wrapper.setType(String.class);
						} else if (value.equals("Date")) {
							// Date parses the old text with AMFDate.valueOf. If parsing fails or
							// there is no value, it falls back to the current time.
							if (valueObject != null) {
								try {
									wrapper.setValue(AMFDate.valueOf(valueObject.toString()));
								} catch (ParseException exception) {
									wrapper.setValue(new AMFDate(new Date()));
								}
							} else {
								wrapper.setValue(new AMFDate(new Date()));
							}
							wrapper.setType(AMFDate.class);
						}
					} catch (EditorException exception) {
						if (exception.getRootCause() != null && exception.getRootCause() instanceof ParseException) {
							CharlesContext.getInstance().error("The value is not in the correct format: " + exception.getRootCause().getMessage());
						} else {
							CharlesContext.getInstance().error("An error occurred updating the value: " + exception.getMessage());
						}
					}
				}
			} else if (column == 0) {
				// isRenamable is checked in isCellEditable, not here.
				if (node instanceof RenamableNode) {
					((RenamableNode)node).setName((String)value);
				}
			}
		}
	}
}
