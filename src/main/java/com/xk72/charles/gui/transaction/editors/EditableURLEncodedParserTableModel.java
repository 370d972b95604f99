package com.xk72.charles.gui.transaction.editors;

import com.xk72.charles.gui.lib.AbstractRowsTableModel;
import com.xk72.charles.lib.NameValuePair;
import com.xk72.charles.lib.URLEncodedParser;

/**
 * A table model that works on a {@link URLEncodedParser}.
 */
class EditableURLEncodedParserTableModel extends AbstractRowsTableModel {
    /**
     * Creates this model
     */
    public EditableURLEncodedParserTableModel(URLEncodedParser parser) {
        // Rows come from parser.getPairs(). Edits change the NameValuePair objects that getRowAt
        // returns.
        super(parser.getPairs());
    }

    /**
     * Always two columns (name and value)
     */
    public int getColumnCount() {
        return 2;
    }

    /**
     * Returns String.class
     */
    public Class getColumnClass(int column) {
        return String.class;
    }

    /**
     * Returns the names of the columns
     */
    public String getColumnName(int column) {
        // Any column other than 0 is named "Value".
        return column == 0 ? "Name" : "Value";
    }

    /**
     * Returns the value of the given cell
     */
    public Object getValueAt(int row, int column) {
        NameValuePair nvPair = (NameValuePair) getRowAt(row);
        // Any column other than 0 reads the value.
        if (column == 0) {
            return nvPair.getName();
        } else {
            return nvPair.getValue();
        }
    }

    /**
     * Returns true
     */
    public boolean isCellEditable(int row, int column) {
        return true;
    }

    /**
     * Sets the value of the given cell
     */
    public void setValueAt(Object value, int row, int column) {
        NameValuePair nvPair = (NameValuePair) getRowAt(row);
        // A null row is ignored. Columns past 1 are ignored on write, while reads treat them as
        // the value. A non-String value fails the cast.
        if (nvPair != null) {
            if (column == 0) {
                nvPair.setName((String) value);
            } else if (column == 1) {
                nvPair.setValue((String) value);
            }
        }
    }

    /**
     * Creates a new NameValuePair
     */
    public NameValuePair newRow() {
        // Rows added from the table start as an empty pair.
        return new NameValuePair();
    }
}
