/*
 * Shows a POST body as an editable table of form parameters and writes the table back as the body.
 * createView parses the body with URLEncodedParser and gives that parser to an
 * EditableURLEncodedParserTableModel, so table edits change the parser. save then serializes the
 * same parser. createView must run before save, because save uses the transaction, flags and
 * parser that createView records.
 */
package com.xk72.charles.gui.transaction.editors;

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

public final class FormBodyEditor extends AbstractBodyViewer {
    /**
     * getComponent returns this panel, which holds the inherited component in the center and the
     * table's button panel at the bottom.
     */
    private JPanel panel = new JPanel();
    private JTable table;
    private Transaction transaction;
    private int flags;
    /**
     * createView and save share this parser: the table model edits it, and save turns it back into
     * body text.
     */
    private URLEncodedParser parser;

    public FormBodyEditor() {
        this.panel.setLayout(new BorderLayout());
        this.panel.add(super.getComponent(), BorderLayout.CENTER);

        // Add the table viewer
        this.table = new FormBodyEditorTable(this, "URLEncodedBodyEditor.TABLE_COLUMN_STATES");
        TableUtils.setupTable(this.table);
        TableUtils.configure(this.table, true);

        JPanel tableButtonPanel = TableButtonPanel.create(this.table, 0);
        this.panel.add(tableButtonPanel, BorderLayout.SOUTH);
    }

    public final JComponent getComponent() {
        return this.panel;
    }

    public final String getName() {
        return "Form";
    }

    /**
     * Only POST is offered, matched without regard to case. A missing method is rejected first, so
     * equalsIgnoreCase is never called on null.
     */
    public final boolean hasContent(Transaction transaction, int flags) {
        if (transaction.getMethod() == null) return false;
        if (transaction.getMethod().equalsIgnoreCase("POST")) {
            // Only applicable if content type is not set, or is set to urlencoded
            HTTPMessage message = getMessage(transaction, flags);
            if (message != null) {
                String contentType = BodyUtils.getContentType(message);
                // A missing Content-Type still counts as form data. Any other type, such as
                // multipart/form-data, excludes this editor. The comparison is exact and
                // case-sensitive.
                if (contentType != null &&
                        !contentType.equals("application/x-www-form-urlencoded") &&
                        !contentType.equals("application/x-www-urlencoded")) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public final ViewerPanel createView(Transaction transaction, int flags) {
        this.transaction = transaction;
        this.flags = flags;

        HTTPMessage message = getMessage(transaction, flags);
        byte[] data = getBody(transaction, flags);
        String body = "";
        // A null body is parsed as the empty string, which gives a table with no rows.
        if (data != null) body = new String(data);

        this.parser = new URLEncodedParser(body, BodyUtils.getCharset(message));

        EditableURLEncodedParserTableModel parserModel = new EditableURLEncodedParserTableModel(this.parser);
        this.table.setModel(parserModel);

        return new ViewerPanel(this.table);
    }

    public final void clear() {
        super.clear();

        // With the transaction cleared, a later save runs only the superclass save and writes
        // nothing.
        this.transaction = null;
    }

    public final boolean save() {
        if (!super.save()) return false;

        // Force the editing value to commit (if editing)
        TableUtils.stopEditing(this.table);

        if (this.transaction != null) {
            String text = this.parser.toString();
            // An empty parameter list is stored as a null body, not as a zero-length array.
            byte[] bytes = text.length() > 0 ? text.getBytes() : null;
            setBody(transaction, flags, bytes);

            // manage request content type
            HTTPMessage message = getMessage(transaction, flags);
            // The existing Content-Type is removed before the new one is added. The flags value
            // chooses the spelling: when bit 0 is set the "form" spelling is written, otherwise
            // the other urlencoded spelling.
            message.removeField("Content-Type");
            if ((flags & 1) != 0) {
                message.addField("Content-Type", "application/x-www-form-urlencoded");
            } else {
                message.addField("Content-Type", "application/x-www-urlencoded");
            }
        }
        return true;
    }
}
