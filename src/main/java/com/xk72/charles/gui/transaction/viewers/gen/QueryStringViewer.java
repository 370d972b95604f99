/*
 * Query String tab: shows the part of the transaction's file string after the first '?' as a
 * headerless table. hasContent and createView use the same test, a non-null file that contains
 * '?', so createView returns null exactly when hasContent is false. The source is the file string,
 * whatever type is passed, but the charset comes from the message for that type.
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

import javax.swing.JTable;

public final class QueryStringViewer extends AbstractBodyViewer {
	private JTable table;

	public final String getName() {
		return "Query String";
	}

	public final int getViewType() {
		return 4;
	}

	public final int getPriority() {
		return 90;
	}

	public final boolean hasContent(Transaction transaction, int type) {
		if ((transaction.getFile() != null) && (transaction.getFile().indexOf('?') != -1)) {
			return true;
		}
		return false;
	}

	public final ViewerPanel createView(Transaction transaction, int type) {
		if ((transaction.getFile() != null) && (transaction.getFile().indexOf('?') != -1)) {
			// Example: for "/a?x=1&y=2", '?' is at index 2, so start is 3 and the query is
			// "x=1&y=2". A trailing '?' gives an empty query.
			int start = transaction.getFile().indexOf('?') + 1;
			String query = transaction.getFile().substring(start);
			URLEncodedParser parser = new URLEncodedParser(query, BodyUtils.getCharset(getMessage(transaction, type)));

			table = new QueryStringTable(this, new URLEncodedParserTableModel(parser), "URLEncodedQueryViewer.TABLE_COLUMN_STATES");
			TableUtils.configure(table, true);
			table.setTableHeader(null);
			table.addMouseListener(new ClickListener(1));
			return new ViewerPanel(table);
		}

		return null;
	}
}
