package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.model.Session;

import java.awt.Component;

import javax.swing.JFrame;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * A window that charts the response sizes of a session's transactions by content type, with the
 * total.
 */
public class ChartFrame extends JFrame {
    /**
     * Creates the window for the transactions the session holds now
     */
    public ChartFrame(Session session) {
        super("Chart - " + session.getName());
        ChartTypeTableModel model = new ChartTypeTableModel();
        model.setTransactions(session.getTransactions());
        JTable table = new JTable(model);
        TableUtils.setupTable(table);
        table.setDefaultRenderer(ChartTypeInfo.class, new BarRenderer());
        table.setRowHeight(table.getRowHeight() + 6);
        getContentPane().add(new JScrollPane(table));
        setSize(700, 400);
        setLocationRelativeTo(null);
    }

    /**
     * Draws a ChartTypeInfo as a bar with its text; other values (the footer's) as text
     */
    private static class BarRenderer extends JProgressBar implements TableCellRenderer {
        BarRenderer() {
            super(0, 1000);
            setStringPainted(true);
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focused, int row, int column) {
            if (value instanceof ChartTypeInfo) {
                setValue((int) Math.round(((ChartTypeInfo) value).getFraction() * 1000));
                setString(value.toString());
                return this;
            }
            return table.getDefaultRenderer(Object.class).getTableCellRendererComponent(table, value, selected, focused, row, column);
        }
    }
}
