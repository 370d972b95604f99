package com.xk72.charles.gui.lib;

import java.awt.Component;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * An option pane whose message lines wrap at 80 characters, so that a long error message (an
 * exception's text) keeps the dialog a readable width.
 */
public class ExtendedJOptionPane extends JOptionPane {
	public ExtendedJOptionPane(Object message, int messageType) {
		super(message, messageType);
	}

	public int getMaxCharactersPerLineCount() {
		return 80;
	}

	/**
	 * Shows the message in a modal dialog over the parent's window, as JOptionPane does.
	 */
	public static void showMessageDialog(Component parent, Object message, String title, int messageType) {
		JDialog dialog = new ExtendedJOptionPane(message, messageType).createDialog(parent, title);
		dialog.setVisible(true);
		dialog.dispose();
	}
}
