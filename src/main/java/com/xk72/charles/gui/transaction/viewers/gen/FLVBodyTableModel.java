/*
 * Default table model for the FLV body viewer that marks every cell as not editable.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import javax.swing.table.DefaultTableModel;

class FLVBodyTableModel extends DefaultTableModel {
	final FLVBodyViewer viewer;

	FLVBodyTableModel(FLVBodyViewer viewer) {
		this.viewer = viewer;
	}

	public boolean isCellEditable(int row, int column) {
		return false;
	}
}
