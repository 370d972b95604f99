/*
 * Memory-backed table for the query string viewer. Its column layout packs column 0 (with 5) and
 * fills column 1 through TableUtils, then runs the superclass doLayout.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.lib.MemoryJTable;
import com.xk72.charles.gui.lib.TableUtils;

import javax.swing.table.TableModel;

class QueryStringTable extends MemoryJTable {
	final QueryStringViewer viewer;

	QueryStringTable(QueryStringViewer viewer, TableModel model, String tableKey) {
		super(model, tableKey);
		this.viewer = viewer;
	}

	protected void layoutColumns() {
		TableUtils.packColumn(this, 0, 5);
		TableUtils.fillColumn(this, 1);
		super.doLayout();
	}
}
