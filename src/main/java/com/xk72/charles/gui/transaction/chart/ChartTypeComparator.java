package com.xk72.charles.gui.transaction.chart;

import java.util.Comparator;

/**
 * Orders ChartTypes by size, the smallest first.
 */
class ChartTypeComparator implements Comparator {
    public int compare(Object a, Object b) {
        return Long.compare(((ChartType) a).size, ((ChartType) b).size);
    }
}
