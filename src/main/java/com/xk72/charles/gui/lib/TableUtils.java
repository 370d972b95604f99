package com.xk72.charles.gui.lib;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Set-up and column sizing shared by the tables.
 */
public final class TableUtils {
	private TableUtils() {
	}

	/**
	 * Fills the viewport's height, so a click below the rows reaches the table, and keeps the
	 * columns in their order.
	 */
	public static void setupTable(JTable table) {
		table.setFillsViewportHeight(true);
		if (table.getTableHeader() != null) {
			table.getTableHeader().setReorderingAllowed(false);
		}
	}

	/**
	 * An edit ends when the table loses the focus, and typing starts it. With cellSelection a
	 * single cell is selected (and copied) rather than the whole row.
	 */
	public static void configure(JTable table, boolean cellSelection) {
		table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		table.setSurrendersFocusOnKeystroke(true);
		table.setCellSelectionEnabled(cellSelection);
	}

	/**
	 * Sets the column's width to its widest cell or header, plus margin on each side.
	 */
	public static void packColumn(JTable table, int column, int margin) {
		TableColumn tableColumn = table.getColumnModel().getColumn(column);
		int width = 0;
		if (table.getTableHeader() != null) {
			TableCellRenderer renderer = tableColumn.getHeaderRenderer() != null ? tableColumn.getHeaderRenderer() : table.getTableHeader().getDefaultRenderer();
			width = renderer.getTableCellRendererComponent(table, tableColumn.getHeaderValue(), false, false, -1, column).getPreferredSize().width;
		}
		for (int row = 0; row < table.getRowCount(); row++) {
			Component cell = table.prepareRenderer(table.getCellRenderer(row, column), row, column);
			width = Math.max(width, cell.getPreferredSize().width);
		}
		tableColumn.setPreferredWidth(width + 2 * margin);
	}

	/**
	 * Gives the column the width of the table (or of its viewport) that the other columns leave.
	 */
	public static void fillColumn(JTable table, int column) {
		int width = table.getParent() != null ? table.getParent().getWidth() : table.getWidth();
		for (int i = 0; i < table.getColumnCount(); i++) {
			if (i != column) {
				width -= table.getColumnModel().getColumn(i).getPreferredWidth();
			}
		}
		TableColumn tableColumn = table.getColumnModel().getColumn(column);
		tableColumn.setPreferredWidth(Math.max(width, tableColumn.getMinWidth()));
	}

	/**
	 * Ends the edit in progress, keeping its value, in the table or in the tables inside it.
	 */
	public static void stopEditing(Container container) {
		if (container instanceof JTable && ((JTable) container).isEditing()) {
			((JTable) container).getCellEditor().stopCellEditing();
		}
		for (Component child : container.getComponents()) {
			if (child instanceof Container) {
				stopEditing((Container) child);
			}
		}
	}
}
