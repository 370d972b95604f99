package com.xk72.charles.gui.lib;

import javax.swing.JTextArea;

/**
 * A text area that shows the start of new text instead of scrolling to its end.
 */
public class ScrollControlledTextArea extends JTextArea {
	public void setText(String text) {
		super.setText(text);
		setCaretPosition(0);
	}
}
