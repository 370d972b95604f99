package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.transaction.viewers.common.AbstractBodyViewer;
import com.xk72.charles.gui.transaction.viewers.common.ViewerPanel;
import com.xk72.charles.model.Transaction;

public final class HexBodyViewer extends AbstractBodyViewer {
	public final String getName() {
		return "Hex";
	}

	public final boolean hasContent(Transaction transaction, int type) {
		return hasBody(transaction, type);
	}

	/**
	 * The body with its Content-Encoding undone, in hex and ASCII.
	 */
	public final ViewerPanel createView(Transaction transaction, int type) {
		byte[] body = getBody(transaction, type);
		if (body != null) {
			HexBodyTextPane pane = new HexBodyTextPane(this);
			pane.setBytes(body);
			return new ViewerPanel(pane);
		}

		return null;
	}

	/**
	 * A view of any body: shown first only when no view but Raw applies.
	 */
	public final int getPriority() {
		return 10;
	}
}
