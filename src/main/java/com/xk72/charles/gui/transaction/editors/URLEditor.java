package com.xk72.charles.gui.transaction.editors;

import com.xk72.charles.gui.lib.MemoryJTable;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.transaction.viewers.common.AbstractBodyViewer;
import com.xk72.charles.gui.transaction.viewers.common.ViewerPanel;
import com.xk72.charles.model.Transaction;

import javax.swing.JTable;

/**
 * An editor that displays a Transaction URL.
 */
public final class URLEditor extends AbstractBodyViewer {
    /**
     * The JTable containing the URL
     */
    private JTable table;

    /**
     * Creates a URLEditor
     */
    public URLEditor() {
    }

    /**
     * Returns the name of this view
     */
    public final String getName() {
        return "URL";
    }

    /**
     * Always returns 4
     */
    public final int getViewType() {
        return 4;
    }

    /**
     * Always returns true
     */
    public final boolean hasContent(Transaction transaction, int index) {
        return true;
    }

    /**
     * Displays a Transaction
     */
    public final ViewerPanel createView(Transaction transaction, int index) {
        // A new table and URLEditor$URLTableModel are built on every display. Column state is kept
        // under the key given to MemoryJTable.
        table = new MemoryJTable(new URLEditor$URLTableModel(transaction), "URLEditor.TABLE_COLUMN_STATES") {
            protected void layoutColumns() {
                TableUtils.packColumn(this, 0, 5);
                TableUtils.fillColumn(this, 1);
            }
        };
        TableUtils.setupTable(table);
        TableUtils.configure(table, true);

        return new ViewerPanel(table);
    }

    /**
     * Stops editing of the URL table
     */
    public final boolean save() {
        if (!super.save()) {
            return false;
        }

        // stop any cell editing
        TableUtils.stopEditing(table);

        return true;
    }
}
