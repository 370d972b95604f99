/*
 * Hex and ASCII pane for the hex body viewer; scrollRectToVisible does nothing, so scroll requests
 * leave the view in place.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.transaction.lib.HexAsciiTextPane;

import java.awt.Rectangle;

class HexBodyTextPane extends HexAsciiTextPane {
	final HexBodyViewer viewer;

	HexBodyTextPane(HexBodyViewer viewer) {
		this.viewer = viewer;
	}

	public void scrollRectToVisible(Rectangle r) {
	}
}
