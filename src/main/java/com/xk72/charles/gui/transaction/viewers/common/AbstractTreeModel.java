package com.xk72.charles.gui.transaction.viewers.common;

import com.xk72.charles.gui.lib.treetable.TreeTableModel;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

/**
 * A tree table of values in three columns: the name (the tree), the type and the value. A node is
 * a value or a NamedValue holding one; the hooks get the value.
 */
public abstract class AbstractTreeModel implements TreeTableModel {
	private static final String[] COLUMN_NAMES = {"Name", "Type", "Value"};

	private final Object root;
	protected final EventListenerList listenerList = new EventListenerList();

	public AbstractTreeModel(Object root) {
		this.root = root;
	}

	protected abstract Object getNodeChild(Object parent, int index);

	protected abstract int getNodeChildCount(Object parent);

	/**
	 * The name of the value's type: Null, String, Number, Boolean or the class's name.
	 */
	protected String getTypeName(Object object) {
		if (object == null) {
			return "Null";
		} else if (object instanceof String) {
			return "String";
		} else if (object instanceof Number) {
			return "Number";
		} else if (object instanceof Boolean) {
			return "Boolean";
		}
		return object.getClass().getSimpleName();
	}

	/**
	 * What the value column shows for the value: the value itself.
	 */
	protected Object getValue(Object object) {
		return object;
	}

	private static Object valueOf(Object node) {
		return node instanceof NamedValue ? ((NamedValue) node).getValue() : node;
	}

	public Object getRoot() {
		return root;
	}

	public Object getChild(Object parent, int index) {
		return getNodeChild(valueOf(parent), index);
	}

	public int getChildCount(Object parent) {
		return getNodeChildCount(valueOf(parent));
	}

	public boolean isLeaf(Object node) {
		return getChildCount(node) == 0;
	}

	public int getIndexOfChild(Object parent, Object child) {
		for (int i = 0; i < getChildCount(parent); i++) {
			if (child == getChild(parent, i)) {
				return i;
			}
		}
		return -1;
	}

	public void valueForPathChanged(TreePath path, Object newValue) {
	}

	public void addTreeModelListener(TreeModelListener l) {
		listenerList.add(TreeModelListener.class, l);
	}

	public void removeTreeModelListener(TreeModelListener l) {
		listenerList.remove(TreeModelListener.class, l);
	}

	public int getColumnCount() {
		return COLUMN_NAMES.length;
	}

	public String getColumnName(int column) {
		return COLUMN_NAMES[column];
	}

	public Class getColumnClass(int column) {
		return column == 0 ? TreeTableModel.class : Object.class;
	}

	/**
	 * Column 0 is the node itself, 1 its type name and 2 its value (unless a NamedValue says what
	 * they show).
	 */
	public Object getValueAt(Object node, int column) {
		switch (column) {
			case 0:
				return node;
			case 1:
				String typeName = node instanceof NamedValue ? ((NamedValue) node).getTypeName() : null;
				return typeName != null ? typeName : getTypeName(valueOf(node));
			default:
				Object shownValue = node instanceof NamedValue ? ((NamedValue) node).getShownValue() : null;
				return shownValue != null ? shownValue : getValue(valueOf(node));
		}
	}

	public boolean isCellEditable(Object node, int column) {
		return false;
	}

	public void setValueAt(Object value, Object node, int column) {
	}
}
