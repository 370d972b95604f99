/*
 * Draws every cell with the standard renderer and makes the cells of the table's first view column
 * bold.
 */
package com.xk72.charles.gui.lib;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders the names (column 0) of a name/value table in bold.
 */
public class NameValueTableCellRenderer extends DefaultTableCellRenderer {
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		// The superclass call resets the font to the table's font for each cell, so the bold font
		// set for column 0 does not carry over to other cells painted by this shared component.
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		if (column == 0) {
			setFont(getFont().deriveFont(Font.BOLD));
		}
		return this;
	}
}
