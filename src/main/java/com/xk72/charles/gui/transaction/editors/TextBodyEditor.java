/*
 * Plain-text editor for any message body. hasContent accepts every transaction, createView decodes
 * the body into a ScrollControlledTextArea, and save re-encodes the edited text. It keeps the
 * transaction and flags from the latest createView for save to use. It encodes with the charset
 * detected from the original bytes.
 */
package com.xk72.charles.gui.transaction.editors;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.gui.lib.TextComponentUtils;
import com.xk72.charles.gui.lib.ScrollControlledTextArea;
import com.xk72.charles.gui.transaction.viewers.common.AbstractBodyViewer;
import com.xk72.charles.gui.transaction.viewers.common.ViewerPanel;
import com.xk72.charles.lib.BodyUtils;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.HTTPMessage;

import java.awt.event.MouseListener;

import javax.swing.JTextArea;

import org.bounce.text.LineNumberMargin;

public final class TextBodyEditor extends AbstractBodyViewer {
    private JTextArea textArea = new ScrollControlledTextArea();
    /**
     * The margin is built once for the text area. It is attached to the view only while the
     * line-number setting is on.
     */
    private LineNumberMargin lineNumbers;
    private Transaction transaction;
    private int flags;

    public TextBodyEditor() {
        this.textArea.setEditable(true);
        TextComponentUtils.configure(this.textArea);

        this.lineNumbers = new LineNumberMargin(this.textArea);
    }

    public final String getName() {
        return "Text";
    }

    public final boolean hasContent(Transaction transaction, int flags) {
        // Returns true without inspecting the transaction, so this editor is offered even for
        // empty or binary bodies.
        return true;
    }

    public final ViewerPanel createView(Transaction transaction, int flags) {
        this.transaction = transaction;
        this.flags = flags;

        HTTPMessage message = getMessage(transaction, flags);
        byte[] content = getBody(transaction, flags);
        String body = "";
        if (content != null) {
            body = BodyUtils.decodeBody(message, content);
        }

        UserInterfaceConfiguration config = CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration();
        // Line wrap and line numbers are read from the configuration on every createView, so
        // setting changes apply the next time a viewer is built.
        this.textArea.setLineWrap(config.isLineWrap());
        this.textArea.setText(body);

        return new ViewerPanel(this.textArea, config.isShowLineNumbers() ? this.lineNumbers : null);
    }

    public final void addMouseListener(MouseListener listener) {
        this.textArea.addMouseListener(listener);
    }

    public final int getPriority() {
        return 0;
    }

    public final boolean save() {
        if (!super.save()) return false;

        // If createView has not recorded a transaction, only the superclass save runs and true is
        // returned.
        if (this.transaction != null) {
            String text = this.textArea.getText();
            String characterEncoding = null;
            byte[] bytes = null;
            // An empty text area is saved as a null body, not an empty array, and no charset
            // detection runs.
            if (text.length() > 0) {
                HTTPMessage message = this.getMessage(this.transaction, this.flags);
                byte[] originalBytes = this.getBody(this.transaction, this.flags);
                // Detection uses the body bytes from before the edit. If the message or the
                // original body is missing, the encoding stays null.
                if (message != null && originalBytes != null) {
                    characterEncoding = BodyUtils.detectCharset(message, originalBytes);
                }
                // Encode the text using the original message character encoding.
                bytes = BodyUtils.encodeBody(characterEncoding, text);
            }
            setBody(this.transaction, flags, bytes);
        }
        return true;
    }
}
