package com.xk72.charles.gui.transaction.lib;

import java.awt.Font;
import java.util.HexFormat;

import javax.swing.JTextPane;

/**
 * Bytes in lines of 16: the offset, the bytes in hex, and the same bytes as ASCII with a dot for
 * each one that is not printable.
 */
public class HexAsciiTextPane extends JTextPane {
	public HexAsciiTextPane() {
		setEditable(false);
		setFont(new Font(Font.MONOSPACED, Font.PLAIN, getFont().getSize()));
	}

	public void setBytes(byte[] bytes) {
		HexFormat hex = HexFormat.of();
		StringBuilder text = new StringBuilder();
		for (int line = 0; line < bytes.length; line += 16) {
			text.append(hex.toHexDigits(line)).append(' ');
			for (int i = line; i < line + 16; i++) {
				text.append(i < bytes.length ? " " + hex.toHexDigits(bytes[i]) : "   ");
			}
			text.append("  ");
			for (int i = line; i < line + 16 && i < bytes.length; i++) {
				text.append(bytes[i] >= 0x20 && bytes[i] < 0x7f ? (char) bytes[i] : '.');
			}
			text.append('\n');
		}
		setText(text.toString());
	}

	/**
	 * Lines do not wrap: a pane narrower than its lines scrolls sideways.
	 */
	public boolean getScrollableTracksViewportWidth() {
		return getParent() == null || getUI().getPreferredSize(this).width <= getParent().getWidth();
	}
}
