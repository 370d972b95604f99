package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.find.SearchCriteria;

/**
 * Removes the highlights of a search from a TextViewer's text.
 */
class ClearSearchRunnable implements Runnable {
	final TextViewer viewer;
	final SearchCriteria criteria;

	ClearSearchRunnable(TextViewer viewer, SearchCriteria criteria) {
		this.viewer = viewer;
		this.criteria = criteria;
	}

	public void run() {
		viewer.textArea.getHighlighter().removeAllHighlights();
	}
}
