package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.lib.ClickListener;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.transaction.viewers.common.AbstractTreeModel;
import com.xk72.charles.gui.transaction.viewers.common.NamedValue;
import com.xk72.charles.gui.transaction.viewers.common.ViewerPanel;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * The tree of the cookie, authentication, multipart and SWF views: each node holds a NamedValue,
 * whose name the tree shows and whose value the type and value columns show, and may have nodes
 * under it.
 */
class NamedValueTreeModel extends AbstractTreeModel {
	NamedValueTreeModel() {
		super(new DefaultMutableTreeNode());
	}

	/**
	 * Adds a node under the parent (the root for null) and returns it.
	 */
	DefaultMutableTreeNode add(DefaultMutableTreeNode parent, String name, Object value) {
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(new NamedValue(name, value));
		(parent != null ? parent : (DefaultMutableTreeNode) getRoot()).add(node);
		return node;
	}

	protected Object getNodeChild(Object parent, int index) {
		return ((TreeNode) parent).getChildAt(index);
	}

	protected int getNodeChildCount(Object parent) {
		return ((TreeNode) parent).getChildCount();
	}

	protected String getTypeName(Object node) {
		return super.getTypeName(getValue(node));
	}

	protected Object getValue(Object node) {
		return ((NamedValue) ((DefaultMutableTreeNode) node).getUserObject()).getValue();
	}

	/**
	 * The table in a panel, with every node open under the hidden root.
	 */
	static ViewerPanel createView(JTreeTable table) {
		table.getTree().setRootVisible(false);
		table.getTree().setShowsRootHandles(true);
		// from the last row up, so that opening a row moves none of those still to open
		for (int i = table.getTree().getRowCount() - 1; i >= 0; i--) {
			table.getTree().expandRow(i);
		}
		TableUtils.configure(table, true);
		table.addMouseListener(new ClickListener(2));
		return new ViewerPanel(table);
	}
}
