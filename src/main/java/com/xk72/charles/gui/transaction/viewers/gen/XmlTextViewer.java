/*
 * XML Text tab: decodes the body into one editable editor pane and optionally adds the line-number
 * margin. createView records which message it shows. save writes edits back only after the
 * superclass save returns true and only if a view has been created. The edited text is re-encoded
 * with a charset detected from the current message and its original body.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.gui.lib.TextComponentUtils;
import com.xk72.charles.gui.transaction.viewers.common.ViewerPanel;
import com.xk72.charles.gui.transaction.viewers.common.AbstractBodyViewer;
import com.xk72.charles.lib.BodyUtils;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.HTTPMessage;

import java.awt.event.MouseListener;

import javax.swing.JEditorPane;

import org.bounce.text.LineNumberMargin;

/**
 * Editable XML text view. It keeps the transaction and type of the last createView so that
 * save writes back to the same message.
 */
public final class XmlTextViewer extends AbstractBodyViewer {
	private JEditorPane editor;
	private LineNumberMargin lineNumbers;
	private Transaction transaction;
	private int type;

	public XmlTextViewer() {
		editor = new JEditorPane();
		editor.setEditable(true);
		TextComponentUtils.configure(editor);
		this.lineNumbers = new LineNumberMargin(editor);
	}

	public final String getName() {
		return "XML Text";
	}

	/**
	 * A body whose content type (from the header, or else the path's extension) is XML.
	 */
	public final boolean hasContent(Transaction transaction, int type) {
		String contentType = BodyUtils.getContentType(getMessage(transaction, type), transaction.getPath());
		// The match is a substring match, so "text/xml" and "application/xhtml+xml" both pass.
		// hasBody is checked last and runs only when the type matches.
		return contentType != null && contentType.contains("xml") && hasBody(transaction, type);
	}

	public final ViewerPanel createView(Transaction transaction, int type) {
		this.transaction = transaction;
		this.type = type;

		HTTPMessage message = getMessage(transaction, type);
		byte[] body = getBody(transaction, type);
		// A missing body gives an empty editor rather than no panel.
		String text = "";
		if (body != null) {
			text = BodyUtils.decodeBody(message, body);
		}
		UserInterfaceConfiguration configuration = CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration();
		// The reset runs before setText, and setting selection start and end to 0 puts the caret
		// at the start of the new text rather than keeping the previous view's selection.
		TextComponentUtils.reset(editor);
		editor.setText(text);
		editor.setSelectionStart(0);
		editor.setSelectionEnd(0);
		editor.invalidate();
		return new ViewerPanel(editor, configuration.isShowLineNumbers() ? lineNumbers : null);
	}

	public final void addMouseListener(MouseListener l) {
		editor.addMouseListener(l);
	}

	/**
	 * A false from super.save stops before anything is written. Empty text sets the body to null.
	 * Otherwise the charset stays null unless both the message and its original body exist, and
	 * then encodeBody turns the text into bytes with it.
	 */
	public final boolean save() {
		if (!super.save()) {
			return false;
		}
		if (transaction != null) {
			byte[] body = null;
			String text = editor.getText();
			if (text.length() > 0) {
				HTTPMessage message = getMessage(transaction, type);
				byte[] originalBody = getBody(transaction, type);
				String charset = null;
				if (message != null && originalBody != null) {
					charset = BodyUtils.detectCharset(message, originalBody);
				}
				body = BodyUtils.encodeBody(charset, text);
			}
			setBody(transaction, type, body);
		}
		return true;
	}
}
