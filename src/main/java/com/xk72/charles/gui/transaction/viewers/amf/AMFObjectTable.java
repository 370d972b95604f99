/*
 * A tree table over the given model that also holds the AMF viewer passed in with it.
 */
package com.xk72.charles.gui.transaction.viewers.amf;

import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.lib.treetable.TreeTableModel;

class AMFObjectTable extends JTreeTable {
	/**
	 * Visible within the package and fixed when the table is made.
	 */
	final AMFViewer viewer;

	AMFObjectTable(AMFViewer viewer, TreeTableModel model) {
		super(model);
		this.viewer = viewer;
	}
}
