package com.xk72.charles.gui.transaction.viewers.common;

import com.xk72.charles.lib.BodyUtils;
import com.xk72.charles.model.Transaction;

import java.awt.BorderLayout;
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.swing.JTextArea;

/**
 * A viewer that builds a view (createView) of a transaction's request or response; an editor also
 * saves what was edited back into the transaction.
 */
public abstract class AbstractBodyViewer extends AbstractViewer {
	/**
	 * The view of the message of the given type, or null when there is none.
	 */
	public abstract ViewerPanel createView(Transaction transaction, int type);

	/**
	 * Shows the view that createView builds in the component; false when there is none.
	 */
	public boolean display(Transaction transaction, int type) {
		clear();
		ViewerPanel view = createView(transaction, type);
		if (view != null) {
			component.add(view, BorderLayout.CENTER);
		}
		return view != null;
	}

	/**
	 * The order in which the views are offered to be shown first: the highest wins. Views of a
	 * particular content rank above the general ones (Query String and Text 90, Headers 80, Raw 0).
	 */
	public int getPriority() {
		return 100;
	}

	/**
	 * Writes the edits back into the transaction; false when they can't be, and nothing is written.
	 */
	public boolean save() {
		return true;
	}

	protected boolean hasBody(Transaction transaction, int type) {
		return getBody(transaction, type) != null;
	}

	protected InputStream getBodyStream(Transaction transaction, int type) {
		byte[] body = getBody(transaction, type);
		return body != null ? new ByteArrayInputStream(body) : null;
	}

	/**
	 * The body as text in its charset, or null when there is none.
	 */
	protected String getTextContent(Transaction transaction, int type) {
		byte[] body = getBody(transaction, type);
		return body != null ? BodyUtils.decodeBody(getMessage(transaction, type), body) : null;
	}

	/**
	 * Sets the body from decoded bytes (null for none).
	 */
	protected void setBody(Transaction transaction, int type, byte[] body) {
		if ((type & 1) != 0) {
			transaction.setRequestBody(body);
		}
		else if ((type & 2) != 0) {
			transaction.setResponseBody(body);
		}
	}

	protected ViewerPanel createErrorView(Transaction transaction, Throwable t) {
		return createMessageView("The content could not be shown: " + t);
	}

	protected ViewerPanel createMessageView(String message) {
		JTextArea text = new JTextArea(message);
		text.setEditable(false);
		text.setLineWrap(true);
		text.setWrapStyleWord(true);
		return new ViewerPanel(text);
	}
}
