package com.xk72.charles.gui.lib;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Renders a tree node as its text alone, on the tree's background (which a tree table sets to its
 * row's).
 */
public class CharlesTreeCellRenderer extends DefaultTreeCellRenderer {
	public CharlesTreeCellRenderer() {
		setBackgroundNonSelectionColor(null);
	}

	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
		super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
		setIcon(null);
		return this;
	}
}
