/*
 * Handles double clicks on an AMF tree table. On column 2 it pops up the clicked cell's value. On
 * column 1 over a reference node, it finds the referenced object's path in the model, expands its
 * parent, selects it and scrolls it into view. It reports an error through the application context
 * when the reference has no source or the source is not in the tree.
 */
package com.xk72.charles.gui.transaction.viewers.amf;

import com.xk72.amf.AMFReference;
import com.xk72.amf.AMFReferenceable;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.lib.ClickListener;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.transaction.viewers.common.NamedValue;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.tree.TreePath;

public final class ReferenceClickListener extends MouseAdapter {
	private AMFTreeTableModel model;

	public ReferenceClickListener(AMFTreeTableModel model) {
		this.model = model;
	}

	public final void mouseClicked(MouseEvent e) {
		// The source is cast, so this listener only works on a JTreeTable, as configureTable uses
		// it.
		JTreeTable table = (JTreeTable)e.getSource();
		if (e.getClickCount() == 2) {
			Point point = e.getPoint();
			int row = table.rowAtPoint(point);
			int column = table.columnAtPoint(point);
			if (column == 2) {
				// User double clicked on value column
				Object value = table.getValueAt(row, column);
				ClickListener.showValue(value, point, table);
			}
			else if (column == 1) {
				// Reads column 0, the tree node, rather than the clicked cell, and unwraps a
				// NamedValue so that a named reference still navigates.
				Object value = table.getValueAt(row, 0);
				if (value instanceof NamedValue) {
					value = ((NamedValue)value).getValue();
				}
				if (value instanceof AMFReference) {
					AMFReferenceable referee = ((AMFReference)value).getReferencee();
					TreePath path = null;
					if (referee != null) {
						path = model.findPath(referee);
						if (path != null) {
							// The parent path is expanded first so the target row exists before
							// getPathBounds is asked for its bounds to scroll to.
							table.getTree().expandPath(path.getParentPath());
							table.getTree().setSelectionPath(path);
							table.scrollRectToVisible(table.getTree().getPathBounds(path));
						}
						else {
							// No path for this reference
							CharlesContext.getInstance().error("Failed to find reference source for this node");
						}
					}
					else {
						CharlesContext.getInstance().error("This reference has no source");
					}
				}
			}
		}
	}

}
