package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.transaction.viewers.common.AbstractBodyViewer;
import com.xk72.charles.gui.transaction.viewers.common.ViewerPanel;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.HTTPMessage;

public final class CompressedBodyViewer extends AbstractBodyViewer {
	public final String getName() {
		return "Compressed";
	}

	/**
	 * Needs a body with a Content-Encoding that the relay has not already undone.
	 */
	public final boolean hasContent(Transaction transaction, int type) {
		HTTPMessage message = getMessage(transaction, type);
		byte[] body = getEncodedBody(transaction, type);
		return message != null && message.getField("Content-Encoding") != null && body != null && body.length > 0;
	}

	/**
	 * The body as received, before its Content-Encoding is undone, in hex and ASCII.
	 */
	public final ViewerPanel createView(Transaction transaction, int type) {
		byte[] body = getEncodedBody(transaction, type);
		if (body != null) {
			CompressedBodyTextPane pane = new CompressedBodyTextPane(this);
			pane.setBytes(body);
			return new ViewerPanel(pane);
		}

		return null;
	}

	/**
	 * The body as received, or null when there is none or the relay decoded it.
	 */
	private static byte[] getEncodedBody(Transaction transaction, int type) {
		if ((type & 1) != 0) {
			return transaction.getRequestBody();
		}
		return (type & 2) != 0 && !transaction.isResponseBodyDecoded() ? transaction.getResponseBody() : null;
	}

	public final int getPriority() {
		return 10;
	}
}
