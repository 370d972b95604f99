package com.xk72.charles.gui.lib;

import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;

/**
 * The Add and Remove buttons under a table whose model is an AbstractRowsTableModel.
 */
public final class TableButtonPanel {
	private TableButtonPanel() {
	}

	/**
	 * Add appends a row and starts editing its cell in editColumn; Remove removes the selected
	 * rows. The table's model is read at each click, as it may be replaced.
	 */
	public static JPanel create(final JTable table, final int editColumn) {
		JButton add = new JButton("Add");
		add.addActionListener(e -> {
			TableUtils.stopEditing(table);
			int row = ((AbstractRowsTableModel) table.getModel()).addRow();
			table.changeSelection(row, editColumn, false, false);
			table.editCellAt(row, editColumn);
			if (table.getEditorComponent() != null) {
				table.getEditorComponent().requestFocusInWindow();
			}
		});
		JButton remove = new JButton("Remove");
		remove.addActionListener(e -> {
			if (table.isEditing()) {
				table.getCellEditor().cancelCellEditing();
			}
			int[] rows = table.getSelectedRows();
			for (int i = rows.length - 1; i >= 0; i--) {
				((AbstractRowsTableModel) table.getModel()).removeRow(rows[i]);
			}
		});
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		panel.add(add);
		panel.add(remove);
		return panel;
	}
}
