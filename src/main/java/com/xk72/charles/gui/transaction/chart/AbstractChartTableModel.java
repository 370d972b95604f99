package com.xk72.charles.gui.transaction.chart;

import java.util.Collections;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * A table model that sums up a list of transactions (setTransactions) in rows, followed by footer
 * rows of totals.
 */
public abstract class AbstractChartTableModel extends AbstractTableModel {
    private final String[] columnNames;
    private final Class[] columnClasses;
    /**
     * The number of footer rows that follow the rows
     */
    protected final int footerRows;
    /**
     * The transactions summed up
     */
    protected List transactions = Collections.EMPTY_LIST;
    /**
     * The value that a chart cell shows, if the model shares one among its rows
     */
    protected Object info;

    /**
     * Creates a model of the given columns and number of footer rows
     */
    protected AbstractChartTableModel(String[] columnNames, Class[] columnClasses, int footerRows) {
        this.columnNames = columnNames;
        this.columnClasses = columnClasses;
        this.footerRows = footerRows;
    }

    /**
     * Sums up the given transactions and shows the result
     */
    public void setTransactions(List transactions) {
        this.transactions = transactions;
        update();
        fireTableDataChanged();
    }

    /**
     * Recomputes the rows from the transactions
     */
    protected abstract void update();

    public int getColumnCount() {
        return columnNames.length;
    }

    public String getColumnName(int column) {
        return columnNames[column];
    }

    public Class getColumnClass(int column) {
        return columnClasses[column];
    }
}
