package com.xk72.charles.gui.transaction.viewers;

import com.xk72.charles.gui.transaction.viewers.common.ViewerPanel;

/**
 * A viewer that shows any text handed to it.
 */
public interface TextViewer {
	ViewerPanel createViewer(String text);
}
