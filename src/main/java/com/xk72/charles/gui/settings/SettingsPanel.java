package com.xk72.charles.gui.settings;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * A panel of settings with a title, shown in a dialog whose OK button saves them.
 */
public abstract class SettingsPanel extends JPanel {
	private final String title;

	public SettingsPanel(String title) {
		this.title = title;
		setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
	}

	/**
	 * Applies the settings; false when they can't be, and the dialog stays open.
	 */
	public abstract boolean save();

	/**
	 * Shows this panel in a modal dialog over the main window, with OK and Cancel. OK closes it
	 * only when save succeeds. Returns whether it was saved.
	 */
	public boolean showDialog() {
		final JDialog dialog = new JDialog(JOptionPane.getRootFrame(), title, true);
		final boolean[] saved = new boolean[1];
		JButton ok = new JButton("OK");
		ok.addActionListener(e -> {
			if (save()) {
				saved[0] = true;
				dialog.dispose();
			}
		});
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(e -> dialog.dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);
		dialog.getContentPane().add(this, BorderLayout.CENTER);
		dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
		dialog.getRootPane().setDefaultButton(ok);
		dialog.pack();
		dialog.setLocationRelativeTo(dialog.getOwner());
		dialog.setVisible(true);
		return saved[0];
	}
}
