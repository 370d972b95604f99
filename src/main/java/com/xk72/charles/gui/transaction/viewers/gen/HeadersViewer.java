/*
 * Headers tab: shows the chosen message's headers in a table with no header row and no grid, drawn
 * by a name-value renderer. There is content whenever the message exists, with or without a body.
 * search returns 0 for targets 1 and 4 and null otherwise. clearSearch does nothing, so this
 * viewer keeps no search state.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.find.SearchCriteria;
import com.xk72.charles.gui.lib.ClickListener;
import com.xk72.charles.gui.lib.NameValueTableCellRenderer;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.transaction.viewers.common.AbstractBodyViewer;
import com.xk72.charles.gui.transaction.viewers.common.ViewerPanel;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.HTTPMessage;

import javax.swing.JTable;

public final class HeadersViewer extends AbstractBodyViewer {
	private JTable table;

	public final String getName() {
		return "Headers";
	}

	public final int getViewType() {
		return 4;
	}

	/**
	 * Returns null when there is no message, the same test hasContent uses, so a viewer that
	 * reports content always yields a panel.
	 */
	public final ViewerPanel createView(Transaction transaction, int type) {
		HTTPMessage message = getMessage(transaction, type);

		if (message != null) {
			// Each call builds a new model and replaces the table field with a new table.
			HeadersViewer$HeaderTableModel model = new HeadersViewer$HeaderTableModel(message);
			table = new HeadersTable(this, model);
			table.addMouseListener(new ClickListener(1));
			table.setDefaultRenderer(Object.class, new NameValueTableCellRenderer());
			TableUtils.configure(table, false);
			table.setShowGrid(false);
			table.setTableHeader(null);
			return new ViewerPanel(table);
		}

		return null;
	}

	public final boolean hasContent(Transaction transaction, int type) {
		if (getMessage(transaction, type) != null) {
			return true;
		}
		return false;
	}

	public final Integer search(SearchCriteria criteria) {
		if ((criteria.getTarget() == 1) || (criteria.getTarget() == 4)) {
			return new Integer(0);
		}
		return null;
	}

	public final int getPriority() {
		return 80;
	}

	public final void clearSearch(SearchCriteria criteria) {
	}
}
