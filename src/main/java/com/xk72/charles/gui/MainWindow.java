package com.xk72.charles.gui;

import com.xk72.charles.FileManager;
import com.xk72.charles.model.Session;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * The main window: a tab for each session of the FileManager, and a new one for each new session.
 * The session of the selected tab is the current one, which live traffic is recorded in.
 */
public class MainWindow extends JFrame {
	private final JTabbedPane sessions = new JTabbedPane();

	public MainWindow(final FileManager fileManager, int port) {
		super("HTTP Debugging Proxy - port " + port);
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		getContentPane().add(sessions);
		// error dialogs without a parent (CharlesContext.error) open over this window
		JOptionPane.setRootFrame(this);

		// sessions are announced on the thread that creates them
		fileManager.addPropertyChangeListener(e -> SwingUtilities.invokeLater(() -> addSession((Session) e.getNewValue(), true)));
		for (Object session : fileManager.getSessions()) {
			addSession((Session) session, false);
		}
		sessions.addChangeListener(e -> {
			if (getSelectedSessionPanel() != null) {
				fileManager.setCurrentSession(getSelectedSessionPanel().getSession());
			}
		});
		// the menu of the actions on the selected transactions, made for the selection as it opens
		final JMenu menu = new JMenu("Transaction");
		menu.addMenuListener(new MenuListener() {
			public void menuSelected(MenuEvent e) {
				menu.removeAll();
				if (getSelectedSessionPanel() != null) {
					TransactionActions.addTo(menu, getSelectedSessionPanel());
				}
			}

			public void menuDeselected(MenuEvent e) {
			}

			public void menuCanceled(MenuEvent e) {
			}
		});
		JMenuBar menuBar = new JMenuBar();
		menuBar.add(menu);
		setJMenuBar(menuBar);
		setSize(1100, 800);
		setLocationRelativeTo(null);
	}

	public SessionPanel getSelectedSessionPanel() {
		return (SessionPanel) sessions.getSelectedComponent();
	}

	private void addSession(Session session, boolean select) {
		for (int i = 0; i < sessions.getTabCount(); i++) {
			if (((SessionPanel) sessions.getComponentAt(i)).getSession() == session) {
				return;
			}
		}
		SessionPanel panel = new SessionPanel(session);
		sessions.addTab(session.getName(), panel);
		if (select) {
			sessions.setSelectedComponent(panel);
		}
	}
}
