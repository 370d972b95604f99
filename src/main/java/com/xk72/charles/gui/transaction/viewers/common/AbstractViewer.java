package com.xk72.charles.gui.transaction.viewers.common;

import com.xk72.charles.model.Transaction;
import com.xk72.proxy.HTTPMessage;

import java.awt.BorderLayout;
import java.awt.event.MouseListener;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A view of one part of a transaction's request (type bit 1) or response (type bit 2), shown in
 * its component.
 */
public abstract class AbstractViewer {
	final JPanel component = new JPanel(new BorderLayout());

	/**
	 * The title of the view's tab.
	 */
	public abstract String getName();

	/**
	 * Whether the view has something to show for the transaction's message of the given type.
	 */
	public abstract boolean hasContent(Transaction transaction, int type);

	/**
	 * The kind of view: 4 for a view of the message's head (its fields or URL), 0 for others.
	 */
	public int getViewType() {
		return 0;
	}

	public JComponent getComponent() {
		return component;
	}

	/**
	 * Removes what the component shows.
	 */
	public void clear() {
		component.removeAll();
		component.revalidate();
		component.repaint();
	}

	public void addMouseListener(MouseListener l) {
		component.addMouseListener(l);
	}

	/**
	 * The request header for type bit 1, the response header for bit 2.
	 */
	protected HTTPMessage getMessage(Transaction transaction, int type) {
		if ((type & 1) != 0) {
			return transaction.getRequestHeader();
		}
		return (type & 2) != 0 ? transaction.getResponseHeader() : null;
	}

	/**
	 * The body of the message with its Content-Encoding undone (as received when that fails), or
	 * null when it is absent or empty.
	 */
	protected byte[] getBody(Transaction transaction, int type) {
		byte[] body;
		try {
			body = (type & 1) != 0 ? transaction.getDecodedRequestBody() : (type & 2) != 0 ? transaction.getDecodedResponseBody() : null;
		}
		catch (IOException e) {
			body = (type & 1) != 0 ? transaction.getRequestBody() : transaction.getResponseBody();
		}
		return body != null && body.length > 0 ? body : null;
	}
}
