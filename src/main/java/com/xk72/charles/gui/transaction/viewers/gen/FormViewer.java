/*
 * Form tab: shows a URL-encoded body as a headerless table. hasContent accepts only a message that
 * has a body and whose content type equals one of two url-encoded strings. createView parses the
 * body with URLEncodedParser using the message's charset. It wraps the result in a FormTable whose
 * column state is kept under a fixed key, and each call replaces the table field.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.lib.ClickListener;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.URLEncodedParserTableModel;
import com.xk72.charles.gui.transaction.viewers.common.AbstractBodyViewer;
import com.xk72.charles.gui.transaction.viewers.common.ViewerPanel;
import com.xk72.charles.lib.BodyUtils;
import com.xk72.charles.lib.URLEncodedParser;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.HTTPMessage;

import javax.swing.JTable;

public final class FormViewer extends AbstractBodyViewer {
	private JTable table;

	public final String getName() {
		return "Form";
	}

	public final boolean hasContent(Transaction transaction, int type) {
		HTTPMessage message = getMessage(transaction, type);
		if ((message != null) && hasBody(transaction, type)) {
			String contentType = BodyUtils.getContentType(message);
			// The check uses equals, so only these two exact strings pass.
			if ((contentType != null) && (contentType.equals("application/x-www-form-urlencoded") || contentType.equals("application/x-www-urlencoded"))) {
				return true;
			}
		}

		return false;
	}

	public final ViewerPanel createView(Transaction transaction, int type) {
		HTTPMessage message = getMessage(transaction, type);
		byte[] body = getBody(transaction, type);
		if (body != null) {
			// new String(body) turns the bytes into characters with the platform default charset;
			// the message's charset is passed to the parser separately.
			URLEncodedParser parser = new URLEncodedParser(new String(body), BodyUtils.getCharset(message));
			table = new FormTable(this, new URLEncodedParserTableModel(parser), "URLEncodedBodyViewer.TABLE_COLUMN_STATES");
			table.setTableHeader(null);
			TableUtils.configure(table, true);
			table.addMouseListener(new ClickListener(1));
			return new ViewerPanel(table);
		}

		return null;
	}
}
