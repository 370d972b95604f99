/*
 * Raw tab: shows the message's text followed by its decoded body in one read-only text area. The
 * area is built once in the constructor and reused by every createView. Without a message, the
 * body bytes are shown using the platform default charset. When the text ends up empty, createView
 * returns null.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.lib.ScrollControlledTextArea;
import com.xk72.charles.gui.lib.TextComponentUtils;
import com.xk72.charles.gui.transaction.viewers.common.AbstractBodyViewer;
import com.xk72.charles.gui.transaction.viewers.common.ViewerPanel;
import com.xk72.charles.lib.BodyUtils;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.HTTPMessage;

import java.awt.event.MouseListener;

import javax.swing.JTextArea;

public final class RawViewer extends AbstractBodyViewer {
	private JTextArea textArea;

	public RawViewer() {
		this.textArea = new ScrollControlledTextArea();
		textArea.setEditable(false);
		TextComponentUtils.configure(textArea);
	}

	public final String getName() {
		return "Raw";
	}

	/**
	 * Builds the text in order, message first and then body, so the headers appear above the body.
	 */
	public final ViewerPanel createView(Transaction transaction, int type) {
		StringBuffer buf = new StringBuffer();

		HTTPMessage message = getMessage(transaction, type);
		if (message != null) {
			buf.append(message.toString());
		}
		byte[] body = getBody(transaction, type);
		if (body != null) {
			if (message != null) {
				buf.append(BodyUtils.decodeBody(message, body));
			}
			else {
				buf.append(new String(body));
			}
		}

		if (buf.length() > 0) {
			textArea.setText(buf.toString());
			return new ViewerPanel(textArea);
		}

		return null;
	}

	public final boolean hasContent(Transaction transaction, int type) {
		if ((getMessage(transaction, type) != null) || (getBody(transaction, type) != null)) {
			return true;
		}
		return false;
	}

	/**
	 * The listener goes to the viewer and also to the text area, so clicks over the area reach it
	 * too.
	 */
	public final void addMouseListener(MouseListener l) {
		super.addMouseListener(l);
		textArea.addMouseListener(l);
	}

	public final int getPriority() {
		return 0;
	}
}
