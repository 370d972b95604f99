package com.xk72.charles.gui.transaction.editors;

import com.xk72.charles.gui.lib.MemoryJTable;
import com.xk72.charles.gui.lib.TableButtonPanel;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.transaction.viewers.common.AbstractBodyViewer;
import com.xk72.charles.gui.transaction.viewers.common.ViewerPanel;
import com.xk72.charles.lib.BodyUtils;
import com.xk72.charles.lib.URLEncodedParser;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.HTTPMessage;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;

/**
 * This editor displays the query of a Transaction as a table with two
 * columns (name and value).
 */
public final class QueryStringEditor extends AbstractBodyViewer {
    /**
     * The underlying JPanel
     */
    private JPanel panel = new JPanel();
    /**
     * The Table containing the query
     */
    private JTable table;
    /**
     * The URLEncodedParser backing the JTable
     */
    private URLEncodedParser parameters;
    /**
     * The currently displayed Transaction (non null between createView()
     * and save() calls)
     */
    private Transaction transaction;

    /**
     * Creates a QueryStringEditor
     */
    public QueryStringEditor() {
        panel.setLayout(new BorderLayout());

        // The table is not placed here. Each createView returns it wrapped in a new
        // ViewerPanel.
        panel.add(super.getComponent(), BorderLayout.CENTER);

        table = new MemoryJTable("URLEncodedQueryEditor.TABLE_COLUMN_STATES") {
            protected void layoutColumns() {
                TableUtils.packColumn(this, 0, 5);
                TableUtils.fillColumn(this, 1);
            }
        };
        TableUtils.setupTable(table);
        TableUtils.configure(table, true);

        // The button panel is built once for this table. Later displays only replace the table's
        // model.
        JPanel buttonPanel = TableButtonPanel.create(table, 0);
        panel.add(buttonPanel, BorderLayout.SOUTH);
    }

    /**
     * Returns the underlying panel
     */
    public final JComponent getComponent() {
        return panel;
    }

    /**
     * Returns the name of this view
     */
    public final String getName() {
        return "Query String";
    }

    /**
     * Always returns 4
     */
    public final int getViewType() {
        return 4;
    }

    /**
     * Always true
     */
    public final boolean hasContent(Transaction transaction, int index) {
        return true;
    }

    /**
     * Displays the required Transaction
     */
    public final ViewerPanel createView(Transaction transaction, int index) {
        this.transaction = transaction;

        String query;
        String file = transaction.getFile();
        if (file != null) {
            // The query is everything after the first '?'. For example, "/a?x=1&y=2" gives
            // "x=1&y=2". No '?' or no file gives "".
            int p = file.indexOf('?');
            if (p != -1) {
                query = file.substring(p + 1);
            } else {
                query = "";
            }
        } else {
            query = "";
        }

        // The selected message supplies the charset. Without a header, the parser gets null.
        HTTPMessage message = getMessage(transaction, index);

        // create a brand new URLEncodedParser for the table
        parameters = new URLEncodedParser(query, (message != null) ? BodyUtils.getCharset(message) : null);

        EditableURLEncodedParserTableModel model = new EditableURLEncodedParserTableModel(parameters);
        table.setModel(model);

        return new ViewerPanel(table);
    }

    /**
     * Clears display
     */
    public final void clear() {
        super.clear();

        // With the transaction cleared, a later save() writes no query.
        transaction = null;
    }

    /**
     * Save changes back to the Transaction
     */
    public final boolean save() {
        if (!super.save()) {
            return false;
        }

        // Editing stops first so a cell still open is committed to parameters before they are
        // turned into text.
        TableUtils.stopEditing(table);

        if (transaction != null) {
            String query = parameters.toString();
            // An empty query is stored as null, not "".
            if (query.length() > 0) {
                transaction.setQuery(query);
            } else {
                transaction.setQuery(null);
            }
        }

        return true;
    }
}
