package com.xk72.charles.gui.lib;

import java.awt.Font;
import java.awt.Insets;

import javax.swing.text.JTextComponent;

/**
 * Set-up shared by the text views.
 */
public final class TextComponentUtils {
	private TextComponentUtils() {
	}

	/**
	 * A fixed-width font, so that columns of text line up, and a small margin.
	 */
	public static void configure(JTextComponent component) {
		component.setFont(new Font(Font.MONOSPACED, Font.PLAIN, component.getFont().getSize()));
		component.setMargin(new Insets(2, 4, 2, 4));
	}

	/**
	 * Empties the component and removes its highlights, before it takes new text.
	 */
	public static void reset(JTextComponent component) {
		component.getHighlighter().removeAllHighlights();
		component.setText("");
	}
}
