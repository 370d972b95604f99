package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.transaction.viewers.common.AbstractBodyViewer;
import com.xk72.charles.gui.transaction.viewers.common.ViewerPanel;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.HTTPMessage;

import javax.swing.tree.DefaultMutableTreeNode;

public final class CookieViewer extends AbstractBodyViewer {
	public final String getName() {
		return "Cookies";
	}

	public final boolean hasContent(Transaction transaction, int type) {
		HTTPMessage message = getMessage(transaction, type);
		return message != null && (message.getField("Cookie") != null || message.getField("Set-Cookie") != null);
	}

	/**
	 * A node for each cookie of the Cookie fields, and for the cookie of each Set-Cookie field
	 * with its attributes under it.
	 */
	public final ViewerPanel createView(Transaction transaction, int type) {
		HTTPMessage message = getMessage(transaction, type);
		if (message != null) {
			NamedValueTreeModel model = new NamedValueTreeModel();
			for (int i = 0; i < message.getFieldCount(); i++) {
				String[] pairs = message.getFieldValue(i).split(";");
				if (message.getFieldName(i).equalsIgnoreCase("Cookie")) {
					for (String pair : pairs) {
						add(model, null, pair);
					}
				}
				else if (message.getFieldName(i).equalsIgnoreCase("Set-Cookie")) {
					DefaultMutableTreeNode cookie = add(model, null, pairs[0]);
					for (int j = 1; j < pairs.length; j++) {
						add(model, cookie, pairs[j]);
					}
				}
			}
			return NamedValueTreeModel.createView(new CookieTable(this, model));
		}

		return null;
	}

	/**
	 * Adds name=value as a node; a name without a value (Secure, HttpOnly) holds true.
	 */
	private static DefaultMutableTreeNode add(NamedValueTreeModel model, DefaultMutableTreeNode parent, String pair) {
		int equals = pair.indexOf('=');
		if (equals == -1) {
			return model.add(parent, pair.trim(), Boolean.TRUE);
		}
		return model.add(parent, pair.substring(0, equals).trim(), pair.substring(equals + 1).trim());
	}

	/**
	 * Below Headers: the cookies are header fields.
	 */
	public final int getPriority() {
		return 70;
	}
}
