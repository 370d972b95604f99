package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.gui.lib.SizeFormatter;
import com.xk72.charles.lib.BodyUtils;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.HTTPMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * TableModel used to display response size/size per content type
 */
public class ChartTypeTableModel extends AbstractChartTableModel {
    /**
     * Column names
     */
    private static final String[] columnNames = {"Type", "Size"};
    /**
     * Column classes
     */
    private static final Class[] columnClasses = {String.class, ChartTypeInfo.class};

    /**
     * Formatter used to display sizes
     */
    final SizeFormatter formatter = new SizeFormatter();
    /**
     * List of ChartType (one for each content type)
     */
    private List types = Collections.EMPTY_LIST;
    /**
     * Total response sizes (available once update() was called)
     */
    long totalSize;
    /**
     * Largest response size per content type (available once update() was
     * called)
     */
    long maxSize;

    /**
     * Creates a ChartTypeTableModel
     */
    public ChartTypeTableModel() {
        super(columnNames, columnClasses, 1);
        // One ChartTypeInfo serves every row. getValueAt points it at the requested row before
        // returning it, so it must be read before another cell is requested.
        info = new ChartTypeInfo(this);
    }

    /**
     * Recomputes the total response size and count for each content type
     */
    protected void update() {
        // Grouped by BodyUtils.getContentType. A null type is a valid HashMap key and forms its
        // own row.
        Map map = new HashMap();

        // loop through the Transactions
        for (Transaction transaction : (List<Transaction>) transactions) {
            HTTPMessage resp = transaction.getResponseHeader();
            // Transactions with no response header are left out of every row and total.
            if (resp == null) {
                continue;
            }

            String type = BodyUtils.getContentType(resp);

            ChartType entry = (ChartType) map.get(type);
            if (entry == null) {
                entry = new ChartType(this, type);
                map.put(type, entry);
            }

            long s = transaction.getTotalResponseSize();
            entry.size += s;
            entry.count++;
        }

        types = new ArrayList(map.values());
        // Rows end up in the reverse of ChartTypeComparator's order.
        Collections.sort(types, new ChartTypeComparator());
        Collections.reverse(types);

        // Both values are recomputed from the grouped rows. For example, sizes 500, 200 and 300
        // give maxSize 500 and totalSize 1000. With no rows, both stay 0.
        totalSize = maxSize = 0;
        int len = types.size();
        for (int c = 0; c < len; c++) {
            long s = ((ChartType) types.get(c)).size;
            if (s > maxSize) {
                maxSize = s;
            }
            totalSize += s;
        }
    }

    /**
     * Returns the row count
     */
    public int getRowCount() {
        // footerRows rows follow the type rows.
        return types.size() + footerRows;
    }

    /**
     * Returns the value at <code>row</code>,<code>column</code>
     */
    public Object getValueAt(int row, int column) {
        if (row < types.size()) {
            ChartType entry = (ChartType) types.get(row);
            switch (column) {
                case 0:
                    return entry.name;
                case 1:
                    ((ChartTypeInfo) info).setType(entry);
                    return info;
            }
            // Columns other than 0 and 1 get the ChartType itself.
            return entry;
        }

        // footer
        return getFooterValueAt(row - types.size(), column);
    }

    /**
     * Returns the value at <code>row</code> in the footer for the given
     * <code>column</code>
     */
    protected Object getFooterValueAt(int row, int column) {
        switch (column) {
            case 0:
                return "Total Size";
            case 1:
                // A zero total leaves the size cell empty instead of showing 0.
                if (totalSize != 0) {
                    return formatter.format(totalSize);
                }
        }
        return null;
    }
}
