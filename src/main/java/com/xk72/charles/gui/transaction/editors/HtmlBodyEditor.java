/*
 * Edits an HTML body as text in an editable JEditorPane, with an optional line-number margin.
 * createView decodes the body into the pane and records the transaction and flags. save re-encodes
 * the pane text with the charset detected from the original body and stores the result. save
 * therefore depends on the state left by the most recent createView.
 */
package com.xk72.charles.gui.transaction.editors;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.gui.lib.TextComponentUtils;
import com.xk72.charles.gui.transaction.viewers.common.AbstractBodyViewer;
import com.xk72.charles.gui.transaction.viewers.common.ViewerPanel;
import com.xk72.charles.lib.BodyUtils;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.HTTPMessage;

import java.awt.event.MouseListener;

import javax.swing.JEditorPane;

import org.bounce.text.LineNumberMargin;

public final class HtmlBodyEditor extends AbstractBodyViewer {
    private JEditorPane editorPane = new JEditorPane();
    /**
     * The margin is built once for the pane. createView attaches it to the ViewerPanel only while
     * the line-number setting is on.
     */
    private LineNumberMargin lineNumbers;
    private Transaction transaction;
    private int flags;

    public HtmlBodyEditor() {
        this.editorPane.setEditable(true);
        TextComponentUtils.configure(this.editorPane);

        this.lineNumbers = new LineNumberMargin(this.editorPane);
    }

    public final String getName() {
        return "HTML";
    }

    public final boolean hasContent(Transaction transaction, int flags) {
    	HTTPMessage message = getMessage(transaction, flags);
    	if (message != null) {
    		// The content type is resolved from both the message and the transaction path. Only an
    		// exact "text/html" with a body present qualifies; a null message or a null type gives
    		// false.
    		String contentType = BodyUtils.getContentType(message, transaction.getPath());
    		if (contentType != null) {
    			return contentType.equals("text/html") && hasBody(transaction, flags);
    		}
    	}
    	return false;
    }

    public final ViewerPanel createView(Transaction transaction, int flags) {
        this.transaction = transaction;
        this.flags = flags;

        HTTPMessage message = this.getMessage(transaction, flags);
        byte[] content = this.getBody(transaction, flags);
        String body = "";
        if (content != null) {
        	body = BodyUtils.decodeBody(message, content);
        }

        UserInterfaceConfiguration config = CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration();

        // The pane is prepared again on every createView, before its text is replaced.
        TextComponentUtils.reset(this.editorPane);
        this.editorPane.setText(body);
        // Collapsing the selection to 0 puts the caret at the start of the new text, not where it
        // was in the previous body.
        this.editorPane.setSelectionStart(0);
        this.editorPane.setSelectionEnd(0);
        this.editorPane.invalidate();

        return new ViewerPanel(this.editorPane, (config.isShowLineNumbers()) ? this.lineNumbers : null);
    }

    public final void addMouseListener(MouseListener listener) {
        this.editorPane.addMouseListener(listener);
    }


    public final boolean save() {
        if (!super.save()) return false;

        // If createView has never run there is nothing to write, so only the superclass save
        // happens.
        if (this.transaction != null) {
            String text = this.editorPane.getText();
            String characterEncoding = null;
            byte[] bytes = null;
            // Empty text is stored as a null body and skips charset detection.
            if (text.length() > 0) {
                HTTPMessage message = this.getMessage(this.transaction, this.flags);
                byte[] originalBytes = this.getBody(this.transaction, this.flags);
                // The charset is detected from the body as it was before the edit. If the message
                // or the original body is missing, the encoding stays null and encodeBody receives
                // null.
                if (message != null && originalBytes != null) {
                    characterEncoding = BodyUtils.detectCharset(message, originalBytes);
                }
                // Encode the text using the original message character encoding.
                bytes = BodyUtils.encodeBody(characterEncoding, text);
            }
            this.setBody(this.transaction, this.flags, bytes);
        }
        return true;
    }
}
