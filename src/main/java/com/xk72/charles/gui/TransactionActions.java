package com.xk72.charles.gui;

import com.xk72.charles.gui.transaction.actions.AdvancedRepeatAction;
import com.xk72.charles.gui.transaction.actions.CopyToClipboardAction$Response;
import com.xk72.charles.gui.transaction.chart.ChartFrame;
import com.xk72.charles.gui.transaction.diff.CompareFrame;
import com.xk72.charles.gui.transaction.editors.EditFrame;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.repeat.RepeatSession;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;

/**
 * The actions on the transactions selected in a session panel, for the window's menu and the
 * table's popup menu, each enabled when the selection allows it.
 */
public final class TransactionActions {
	private TransactionActions() {
	}

	/**
	 * Adds items for the actions on the panel's selection to the menu (a JMenu or a JPopupMenu).
	 */
	public static void addTo(Container menu, SessionPanel panel) {
		final List selected = panel.getSelectedTransactions();
		final Transaction first = selected.isEmpty() ? null : (Transaction) selected.get(0);
		add(menu, action("Edit", selected.size() == 1, () -> new EditFrame(first.copy(), panel.getSession()).setVisible(true)));
		add(menu, action("Repeat", first != null, () -> {
			for (Object transaction : selected) {
				new RepeatSession((Transaction) transaction).send((Transaction) transaction, true);
			}
		}));
		Action advanced = new AdvancedRepeatAction((Transaction[]) selected.toArray(new Transaction[0]));
		advanced.setEnabled(first != null);
		add(menu, advanced);
		boolean hasResponse = selected.size() == 1 && first.getResponseHeader() != null;
		add(menu, hasResponse ? new CopyToClipboardAction$Response(first) : action("Copy Response", false, null));
		add(menu, action("Compare", selected.size() == 2, () -> new CompareFrame(first, (Transaction) selected.get(1)).setVisible(true)));
		add(menu, action("Chart", !panel.getSession().getTransactions().isEmpty(), () -> new ChartFrame(panel.getSession()).setVisible(true)));
	}

	/**
	 * Opens the popup menu of the actions on a right-click in the panel's table, selecting the row
	 * clicked when it isn't selected.
	 */
	public static void installPopup(final SessionPanel panel) {
		final JTable table = panel.getTable();
		table.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				mouseReleased(e);
			}

			public void mouseReleased(MouseEvent e) {
				if (e.isPopupTrigger()) {
					int row = table.rowAtPoint(e.getPoint());
					if (row != -1 && !table.isRowSelected(row)) {
						table.setRowSelectionInterval(row, row);
					}
					JPopupMenu popup = new JPopupMenu();
					addTo(popup, panel);
					popup.show(table, e.getX(), e.getY());
				}
			}
		});
	}

	private static void add(Container menu, Action action) {
		menu.add(new JMenuItem(action));
	}

	private static Action action(String name, boolean enabled, final Runnable run) {
		Action action = new AbstractAction(name) {
			public void actionPerformed(ActionEvent e) {
				run.run();
			}
		};
		action.setEnabled(enabled);
		return action;
	}
}
