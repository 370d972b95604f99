/*
 * Tree table for the authentication viewer. On each layout pass it uses TableUtils to pack column
 * 0 (with 5) and fill column 1, then runs the normal layout.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.lib.treetable.TreeTableModel;

class AuthenticationTable extends JTreeTable {
	final AuthenticationViewer viewer;

	AuthenticationTable(AuthenticationViewer viewer, TreeTableModel treeTableModel) {
		super(treeTableModel);
		this.viewer = viewer;
	}

	/**
	 * Widths are set before super.doLayout so that pass uses them.
	 */
	public void doLayout() {
		TableUtils.packColumn(this, 0, 5);
		TableUtils.fillColumn(this, 1);

		super.doLayout();
	}
}
