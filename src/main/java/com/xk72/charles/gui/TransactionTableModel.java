package com.xk72.charles.gui;

import com.xk72.charles.model.Transaction;
import com.xk72.proxy.http.HttpFields;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * The transactions of a session as rows: method, URL, status (or "Failed"), response size and the
 * tools' notes.
 */
class TransactionTableModel extends AbstractTableModel {
	private static final String[] COLUMN_NAMES = {"Method", "URL", "Status", "Size", "Notes"};

	private final List rows = new ArrayList();

	/**
	 * Adds a row for the transaction and returns its index, or -1 when it has one already.
	 */
	int add(Transaction transaction) {
		if (rows.contains(transaction)) {
			return -1;
		}
		rows.add(transaction);
		fireTableRowsInserted(rows.size() - 1, rows.size() - 1);
		return rows.size() - 1;
	}

	Transaction getTransaction(int row) {
		return (Transaction) rows.get(row);
	}

	public int getRowCount() {
		return rows.size();
	}

	public int getColumnCount() {
		return COLUMN_NAMES.length;
	}

	public String getColumnName(int column) {
		return COLUMN_NAMES[column];
	}

	public Object getValueAt(int row, int column) {
		Transaction transaction = getTransaction(row);
		switch (column) {
			case 0:
				return transaction.getMethod();
			case 1:
				return transaction.getProtocol() + "://" + transaction.getHost() + (transaction.getPort() != -1 ? ":" + transaction.getPort() : "") + transaction.getFile();
			case 2:
				if (transaction.getException() != null) {
					return "Failed";
				}
				return transaction.getResponseHeader() instanceof HttpFields ? Integer.valueOf(((HttpFields) transaction.getResponseHeader()).getResponseStatus()) : null;
			case 3:
				return Long.valueOf(transaction.getResponseSize());
			default:
				List notes = transaction.getNotes();
				return notes != null ? String.join("; ", notes) : null;
		}
	}
}
