package com.xk72.charles.gui.lib;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Expands a node's only child along with it, so that a chain of single containers opens with one
 * click.
 */
public class TreeExpandListener implements TreeExpansionListener {
	public void treeExpanded(TreeExpansionEvent event) {
		final JTree tree = (JTree) event.getSource();
		final TreePath path = event.getPath();
		TreeModel model = tree.getModel();
		if (model.getChildCount(path.getLastPathComponent()) == 1) {
			// the tree shows the new rows once every listener has run
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					int row = tree.getRowForPath(path);
					if (row != -1 && tree.isExpanded(path)) {
						tree.expandRow(row + 1);
					}
				}
			});
		}
	}

	public void treeCollapsed(TreeExpansionEvent event) {
	}
}
