package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.lib.TableUtils;

import javax.swing.JTable;
import javax.swing.table.TableModel;

class HeadersTable extends JTable {
	final HeadersViewer viewer;

	HeadersTable(HeadersViewer viewer, TableModel model) {
		super(model);
		this.viewer = viewer;
	}

	/**
	 * Column 0 is packed to the names and column 1 fills the remaining width.
	 */
	public void doLayout() {
		TableUtils.packColumn(this, 0, 5);
		TableUtils.fillColumn(this, 1);
		super.doLayout();
	}
}
