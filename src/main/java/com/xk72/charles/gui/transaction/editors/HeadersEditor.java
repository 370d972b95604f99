package com.xk72.charles.gui.transaction.editors;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.lib.ScrollControlledTextArea;
import com.xk72.charles.gui.lib.TextComponentUtils;
import com.xk72.charles.gui.transaction.viewers.common.AbstractBodyViewer;
import com.xk72.charles.gui.transaction.viewers.common.ViewerPanel;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields$ParseException;
import com.xk72.proxy.HTTPMessage;
import com.xk72.proxy.http.HttpFields;
import com.xk72.util.StringUtils;

import javax.swing.JTextArea;

/**
 * This editor displays and allow to edit the headers of a Transaction. The
 * headers are displayed in a JTextArea.
 */
public final class HeadersEditor extends AbstractBodyViewer {
    /**
     * The JTextArea that displays the headers
     */
    private JTextArea textArea = new ScrollControlledTextArea();
    /**
     * The Transaction currently displayed (non null between createView()
     * and clear() calls)
     */
    private Transaction transaction;
    /**
     * The flags passed to createView()
     */
    private int flags;

    /**
     * Creates a HeadersEditor
     */
    public HeadersEditor() {
        textArea.setEditable(true);
        TextComponentUtils.configure(textArea);
    }

    /**
     * Returns the name of this view
     */
    public final String getName() {
        return "Headers";
    }

    /**
     * Always returns 4
     */
    public final int getViewType() {
        return 4;
    }

    /**
     * Displays the headers of the given Transaction
     */
    public final ViewerPanel createView(Transaction transaction, int flags) {
        this.transaction = transaction;
        this.flags = flags;

        HTTPMessage headers = getMessage(transaction, flags);
        if (headers != null) {
            String str = StringUtils.normalizeNewlines(headers.toString());
            // For the request (flag bit 1), the first line is hidden from the text. save() puts it
            // back from the current header. For example, "GET / HTTP/1.1\nHost: a" shows "Host:
            // a".
            if ((flags & 1) != 0) {
                int p = str.indexOf('\n');
                if (p != -1) {
                    str = str.substring(p + 1);
                }
            }
            textArea.setText(str);
            return new ViewerPanel(textArea);
        }

        // With no header, the area is emptied but a panel is still returned.
        textArea.setText("");
        return new ViewerPanel(textArea);
    }

    /**
     * Clears display
     */
    public final void clear() {
        super.clear();

        transaction = null;
    }

    /**
     * Returns true
     */
    public final boolean hasContent(Transaction transaction, int index) {
        return true;
    }

    /**
     * Always 200
     */
    public final int getMaxLength() {
        return 200;
    }

    /**
     * Save changes back to the Transaction
     */
    public final boolean save() {
        if (!super.save()) {
            return false;
        }

        if (transaction != null) {
            // The flags saved by createView pick the same message that was shown.
            HTTPMessage message = getMessage(transaction, flags);
            if (message != null) {
                // A header that is not HttpFields throws before the transaction is changed.
                if (!(message instanceof HttpFields)) {
                    throw new IllegalStateException("HeadersEditor only supports HttpFields");
                }
                try {
                    if ((flags & 1) != 0) {
                        // The first line cannot be edited here. It is taken from the current
                        // header and put back in front of the edited lines.
                        String newHeader = ((HttpFields) message).getFirstLine() + "\n" + this.textArea.getText();
                        if (newHeader.trim().length() > 0) {
                            message = HttpFields.parse(newHeader);
                        } else {
                            message = new HttpFields();
                        }
                        transaction.setRequestHeader(message);
                    } else {
                        String headersFromTextField = this.textArea.getText();
                        // Blank text replaces the response header with an empty HttpFields instead
                        // of keeping the old one.
                        if (headersFromTextField.trim().length() > 0) {
                            message = HttpFields.parse(headersFromTextField);
                        } else {
                            message = new HttpFields();
                        }
                        transaction.setResponseHeader(message);
                    }
                } catch (Fields$ParseException e) {
                    CharlesContext.getInstance().error("Failed to parser headers: " + e.getMessage());
                    return false;
                }
            }
        }

        return true;
    }
}
