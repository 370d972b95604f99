package com.xk72.charles.gui.transaction.chart;

/**
 * The chart cell of a ChartTypeTableModel row: its size as a bar against the largest type, and as
 * text with its share of the total and its count. The model points it at the row it shows.
 */
public class ChartTypeInfo {
    private final ChartTypeTableModel model;
    private ChartType type;

    ChartTypeInfo(ChartTypeTableModel model) {
        this.model = model;
    }

    void setType(ChartType type) {
        this.type = type;
    }

    /**
     * The length of the bar, from 0 to 1: the size against the largest size
     */
    public double getFraction() {
        return model.maxSize > 0 ? (double) type.size / model.maxSize : 0;
    }

    /**
     * For example "1.5 KB (25%, 3 responses)"
     */
    public String toString() {
        long percent = model.totalSize > 0 ? Math.round(100.0 * type.size / model.totalSize) : 0;
        return model.formatter.format(type.size) + " (" + percent + "%, " + type.count + (type.count == 1 ? " response)" : " responses)");
    }
}
