package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.proxy.HTTPMessage;

import javax.swing.table.AbstractTableModel;

/**
 * The fields of a message as rows of name and value.
 */
class HeadersViewer$HeaderTableModel extends AbstractTableModel {
	private final HTTPMessage message;

	HeadersViewer$HeaderTableModel(HTTPMessage message) {
		this.message = message;
	}

	public int getRowCount() {
		return message.getFieldCount();
	}

	public int getColumnCount() {
		return 2;
	}

	public String getColumnName(int column) {
		return column == 0 ? "Name" : "Value";
	}

	public Object getValueAt(int row, int column) {
		return column == 0 ? message.getFieldName(row) : message.getFieldValue(row);
	}
}
