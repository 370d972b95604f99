/*
 * Lays out one session: a table backed by a TransactionTableModel above two MessagePanels for the
 * request and the response. Selecting rows hands one transaction to both panels. With several rows
 * selected, getSelectedRow gives the first selected row. Transactions already in the session are
 * added in the constructor, and later ones arrive through the session's property change events,
 * which are moved onto the event thread with invokeLater.
 */
package com.xk72.charles.gui;

import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.model.EventAttributes;
import com.xk72.charles.model.NamedValue;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

/**
 * A session's tab: the table of its transactions, a row for each as it is recorded, and below it
 * the Request and Response of the selected one.
 */
public class SessionPanel extends JPanel {
	/**
	 * Preferred widths for the model's five columns, in order: Method, URL, Status, Size and
	 * Notes.
	 */
	private static final int[] COLUMN_WIDTHS = {70, 560, 60, 80, 300};

	private final Session session;
	private final TransactionTableModel model = new TransactionTableModel();
	private final JTable table = new JTable(model);
	private final MessagePanel request = new MessagePanel("Request", 1);
	private final MessagePanel response = new MessagePanel("Response", 2);

	public SessionPanel(Session session) {
		super(new BorderLayout());
		this.session = session;

		TableUtils.setupTable(table);
		table.setPreferredScrollableViewportSize(new Dimension(1000, 250));
		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		for (int i = 0; i < COLUMN_WIDTHS.length; i++) {
			table.getColumnModel().getColumn(i).setPreferredWidth(COLUMN_WIDTHS[i]);
		}
		// Events that arrive while the selection is still adjusting are skipped, so dragging
		// across rows rebuilds the viewers only once, when the drag ends.
		table.getSelectionModel().addListSelectionListener(e -> {
			if (!e.getValueIsAdjusting()) {
				Transaction transaction = table.getSelectedRow() != -1 ? model.getTransaction(table.getSelectedRow()) : null;
				request.setTransaction(transaction);
				response.setTransaction(transaction);
			}
		});

		JSplitPane messages = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, request, response);
		messages.setResizeWeight(0.5);
		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(table), messages);
		split.setResizeWeight(0.4);
		add(split, BorderLayout.CENTER);
		TransactionActions.installPopup(this);

		// transactions are announced on the proxy's threads
		session.addPropertyChangeListener(e -> SwingUtilities.invokeLater(() -> add((Transaction) e.getNewValue())));
		// The listener is registered before this loop runs, so a transaction recorded in between
		// can arrive both ways. model.add returns -1 for the second arrival, which keeps it to a
		// single row.
		for (Object transaction : session.getTransactions()) {
			add((Transaction) transaction);
		}
	}

	public Session getSession() {
		return session;
	}

	public JTable getTable() {
		return table;
	}

	public List getSelectedTransactions() {
		List selected = new ArrayList();
		for (int row : table.getSelectedRows()) {
			selected.add(model.getTransaction(row));
		}
		return selected;
	}

	/**
	 * Adds the transaction's row, and selects it when its hints say "Select".
	 */
	private void add(Transaction transaction) {
		int row = model.add(transaction);
		List hints = (List) transaction.getProperty(EventAttributes.HINTS);
		// row is -1 when the model already held this transaction, so hints are checked only for a
		// newly added row. A Select hint whose value is true selects that row and scrolls to it.
		for (int i = 0; row != -1 && hints != null && i < hints.size(); i++) {
			NamedValue hint = (NamedValue) hints.get(i);
			if (hint.getName().equals("Select") && Boolean.TRUE.equals(hint.getValue())) {
				table.setRowSelectionInterval(row, row);
				table.scrollRectToVisible(table.getCellRect(row, 0, true));
				// During the constructor's first loop the panel hasn't yet been added to
				// MainWindow's tab pane, so its parent isn't a JTabbedPane and this step is
				// skipped. For later transactions, this step brings the session's tab to the
				// front.
				if (getParent() instanceof JTabbedPane) {
					((JTabbedPane) getParent()).setSelectedComponent(this);
				}
			}
		}
	}
}
