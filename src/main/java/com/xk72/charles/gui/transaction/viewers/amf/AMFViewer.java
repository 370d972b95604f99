/*
 * Builds the AMF tab for a transaction. createView parses the body and picks a panel from the
 * result. An AMF message becomes a tree of the whole message, and any other decoded value becomes
 * a tree rooted at "AMF Object". A parse failure becomes an error panel, and a null parse result
 * gives no panel. parseBody tries the full message format first and falls back to a single AMF3
 * object. Both tree views go through configureTable, which sets up expansion, reference navigation
 * and rendering.
 */
package com.xk72.charles.gui.transaction.viewers.amf;

import com.xk72.amf.AMFDeserializer;
import com.xk72.amf.AMFMessage;
import com.xk72.amf.NotAMFException;
import com.xk72.charles.gui.lib.CharlesTreeCellRenderer;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.TreeExpandListener;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.transaction.viewers.common.NamedValue;
import com.xk72.charles.gui.transaction.viewers.common.ViewerPanel;
import com.xk72.charles.model.Transaction;

import java.io.IOException;

public class AMFViewer extends AbstractAMFViewer {

	public String getName() {
		return "AMF";
	}

	/**
	 * A null result from parseBody, for example when the body is missing, makes this return null,
	 * so no panel is shown.
	 */
	public ViewerPanel createView(Transaction transaction, int type) {
		Object object = null;
		try {
			object = parseBody(transaction, type);
		}
		catch (IOException e) {
			return createErrorView(transaction, e);
		}
		if (object != null) {
			if (object instanceof AMFMessage) {
				return createTreeView((AMFMessage)object);
			}
			return createObjectView(object);
		}
		return null;
	}

	/**
	 * A NotAMFException gets a hint to check the Text view instead of the generic error panel;
	 * every other throwable goes to the superclass.
	 */
	protected final ViewerPanel createErrorView(Transaction transaction, Throwable t) {
		if (t instanceof NotAMFException) {
			return createMessageView("The data is not valid AMF. Please check the Text view to see if it contains unexpected data.");
		}
		return super.createErrorView(transaction, t);
	}

	/**
	 * When the AMF3 fallback also fails, the first NotAMFException is rethrown, so the error view
	 * reports the message-format failure. Any other IOException propagates unchanged.
	 */
	protected final Object parseBody(Transaction transaction, int type) throws IOException {
		byte[] body = getBody(transaction, type);
		if (body != null) {
			AMFDeserializer deserializer = new AMFDeserializer();
			try {
				return deserializer.deserialize(body);
			}
			catch (NotAMFException e) {
				// Also try reading the data as a single AMF3 object
				try {
					return deserializer.deserializeAMF3Object(body);
				}
				catch (NotAMFException ignored) {
					// no op
				}
				throw e;
			}
		}
		return null;
	}

	private ViewerPanel createTreeView(AMFMessage object) {
		AMFTreeTableModel model = new AMFTreeTableModel(object);
		AMFMessageTable table = new AMFMessageTable(this, model);
		configureTable(table, model);
		// Expands rows from the bottom up and stops at row 3. Expanding a row inserts its children
		// below it, so going backwards keeps the indices of rows still to visit unchanged. The row
		// count is read once, so children revealed inside this loop are not expanded.
		for (int i = table.getTree().getRowCount() - 1; i >= 3; i--) {
			table.getTree().expandRow(i);
		}

		return new ViewerPanel(table);
	}

	private ViewerPanel createObjectView(Object object) {
		AMFTreeTableModel model = new AMFTreeTableModel(new NamedValue("AMF Object", object));
		AMFObjectTable table = new AMFObjectTable(this, model);
		configureTable(table, model);
		return new ViewerPanel(table);
	}

	/**
	 * The listener gets the same model the table shows, so the paths from findPath match the paths
	 * in this tree.
	 */
	protected static void configureTable(JTreeTable table, AMFTreeTableModel model) {
		table.getTree().addTreeExpansionListener(new TreeExpandListener());
		table.getTree().expandRow(2);
		table.addMouseListener(new ReferenceClickListener(model));
		table.getTree().setCellRenderer(new CharlesTreeCellRenderer());
		TableUtils.configure(table, true);
	}

}
