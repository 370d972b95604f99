package com.xk72.charles.gui.transaction.chart;

/**
 * One row of a ChartTypeTableModel: a content type with the total size and the number of its
 * responses.
 */
class ChartType {
    /**
     * The model this row belongs to
     */
    final ChartTypeTableModel model;
    /**
     * The content type, or null for responses without one
     */
    final String name;
    long size;
    int count;

    ChartType(ChartTypeTableModel model, String name) {
        this.model = model;
        this.name = name;
    }
}
