package com.xk72.charles.gui.lib;

import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * A table model whose rows are the objects of a list, which it changes in place as rows are added
 * and removed (TableButtonPanel).
 */
public abstract class AbstractRowsTableModel extends AbstractTableModel {
	private final List rows;

	public AbstractRowsTableModel(List rows) {
		this.rows = rows;
	}

	public int getRowCount() {
		return rows.size();
	}

	/**
	 * The object of the row, or null when there is no such row.
	 */
	public Object getRowAt(int row) {
		return row >= 0 && row < rows.size() ? rows.get(row) : null;
	}

	/**
	 * The object of a row that the user adds.
	 */
	public abstract Object newRow();

	/**
	 * Adds a new row at the end and returns its index.
	 */
	public int addRow() {
		rows.add(newRow());
		fireTableRowsInserted(rows.size() - 1, rows.size() - 1);
		return rows.size() - 1;
	}

	public void removeRow(int row) {
		rows.remove(row);
		fireTableRowsDeleted(row, row);
	}
}
