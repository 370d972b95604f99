package com.xk72.charles.gui.transaction.editors;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.model.Transaction;

import javax.swing.table.AbstractTableModel;

/**
 * The parts of a Transaction's URL as rows of name and value. An edited value is written into the
 * Transaction at once; an empty one clears that part.
 */
class URLEditor$URLTableModel extends AbstractTableModel {
    private static final String[] NAMES = {"Protocol", "Host", "Port", "Path", "Query"};

    /**
     * The Transaction edited
     */
    private final Transaction transaction;

    URLEditor$URLTableModel(Transaction transaction) {
        this.transaction = transaction;
    }

    public int getRowCount() {
        return NAMES.length;
    }

    public int getColumnCount() {
        return 2;
    }

    public String getColumnName(int column) {
        return column == 0 ? "Name" : "Value";
    }

    /**
     * Only values are editable
     */
    public boolean isCellEditable(int row, int column) {
        return column == 1;
    }

    public Object getValueAt(int row, int column) {
        if (column == 0) {
            return NAMES[row];
        }
        switch (row) {
            case 0:
                return transaction.getProtocol();
            case 1:
                return transaction.getHost();
            case 2:
                return transaction.getPort() != -1 ? String.valueOf(transaction.getPort()) : null;
            case 3:
                return transaction.getPath();
            default:
                return transaction.getQuery();
        }
    }

    /**
     * Writes the value into the Transaction. A port that is not a number is reported and not
     * written.
     */
    public void setValueAt(Object value, int row, int column) {
        String text = value != null && value.toString().trim().length() > 0 ? value.toString().trim() : null;
        switch (row) {
            case 0:
                transaction.setProtocol(text);
                break;
            case 1:
                transaction.setHost(text);
                break;
            case 2:
                try {
                    transaction.setPort(text != null ? Integer.parseInt(text) : -1);
                } catch (NumberFormatException e) {
                    CharlesContext.getInstance().error("Invalid port: " + text);
                }
                break;
            case 3:
                transaction.setFile((text != null ? text : "/") + (transaction.getQuery() != null ? "?" + transaction.getQuery() : ""));
                break;
            default:
                transaction.setQuery(text);
        }
        fireTableCellUpdated(row, column);
    }
}
