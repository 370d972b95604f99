/*
 * Shows one side of a transaction as tabs, one for each viewer that accepts it. setTransaction
 * rebuilds every tab on each call. It clears each viewer, asks hasContent and then display, adds a
 * tab for each viewer that passes both, and keeps track of the highest getPriority. After the
 * rebuild it looks for the previously selected tab by its title, so the user's chosen view
 * survives a change of transaction. Only when that title is gone does the highest-priority
 * viewer's tab get selected. A viewer that throws is reported through CharlesContext.error and
 * left out, while the rest still get their tabs.
 */
package com.xk72.charles.gui;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.transaction.viewers.amf.AMFRPCViewer;
import com.xk72.charles.gui.transaction.viewers.amf.AMFViewer;
import com.xk72.charles.gui.transaction.viewers.common.AbstractBodyViewer;
import com.xk72.charles.gui.transaction.viewers.gen.AuthenticationViewer;
import com.xk72.charles.gui.transaction.viewers.gen.CompressedBodyViewer;
import com.xk72.charles.gui.transaction.viewers.gen.CookieViewer;
import com.xk72.charles.gui.transaction.viewers.gen.FLVBodyViewer;
import com.xk72.charles.gui.transaction.viewers.gen.FormViewer;
import com.xk72.charles.gui.transaction.viewers.gen.HeadersViewer;
import com.xk72.charles.gui.transaction.viewers.gen.HexBodyViewer;
import com.xk72.charles.gui.transaction.viewers.gen.MultipartBodyViewer;
import com.xk72.charles.gui.transaction.viewers.gen.QueryStringViewer;
import com.xk72.charles.gui.transaction.viewers.gen.RawViewer;
import com.xk72.charles.gui.transaction.viewers.gen.SWFBodyViewer;
import com.xk72.charles.gui.transaction.viewers.gen.TextViewer;
import com.xk72.charles.gui.transaction.viewers.gen.XmlTextViewer;
import com.xk72.charles.gui.transaction.viewers.json.JSONBodyViewer;
import com.xk72.charles.gui.transaction.viewers.json.JSONHeaderViewer;
import com.xk72.charles.gui.transaction.viewers.json.JSONRPCBodyViewer;
import com.xk72.charles.gui.transaction.viewers.json.JSONTextViewer;
import com.xk72.charles.model.Transaction;

import javax.swing.BorderFactory;
import javax.swing.JTabbedPane;

/**
 * The request (type 1) or response (type 2) of a transaction: a tab for each viewer whose
 * hasContent holds. The tab shown stays the same while it applies; else the viewer of the highest
 * priority is shown.
 */
public class MessagePanel extends JTabbedPane {
	/**
	 * Holds 1 or 2 and is passed unchanged to each viewer's hasContent and display.
	 */
	private final int type;
	/**
	 * Each panel creates its own set because a Swing component can sit in only one container at a
	 * time, and the Request and Response panels show their viewers side by side.
	 */
	private final AbstractBodyViewer[] viewers = createViewers();

	public MessagePanel(String title, int type) {
		this.type = type;
		setTabLayoutPolicy(SCROLL_TAB_LAYOUT);
		setBorder(BorderFactory.createTitledBorder(title));
	}

	/**
	 * The viewers, in the order of their tabs; each panel has its own.
	 */
	public static AbstractBodyViewer[] createViewers() {
		return new AbstractBodyViewer[] {new HeadersViewer(), new QueryStringViewer(), new FormViewer(), new TextViewer(), new JSONBodyViewer(),
				new JSONTextViewer(), new JSONHeaderViewer(), new JSONRPCBodyViewer(), new XmlTextViewer(),
				new CookieViewer(), new AuthenticationViewer(), new MultipartBodyViewer(), new SWFBodyViewer(), new FLVBodyViewer(), new HexBodyViewer(), new CompressedBodyViewer(),
				new AMFViewer(), new AMFRPCViewer(),
				new RawViewer()};
	}

	public AbstractBodyViewer[] getViewers() {
		return viewers;
	}

	/**
	 * Shows the transaction's message, or nothing for null.
	 */
	public void setTransaction(Transaction transaction) {
		// The tab is remembered by title, not by index, because a viewer's index shifts with which
		// viewers apply. For example, FormViewer sits at index 2 when QueryStringViewer also
		// applies, but at index 1 when it doesn't.
		String shown = getSelectedIndex() != -1 ? getTitleAt(getSelectedIndex()) : null;
		removeAll();
		AbstractBodyViewer highest = null;
		for (AbstractBodyViewer viewer : viewers) {
			try {
				// clear runs for every viewer, including those that won't get a tab, so none keeps
				// the previous transaction's content.
				viewer.clear();
				if (transaction != null && viewer.hasContent(transaction, type) && viewer.display(transaction, type)) {
					addTab(viewer.getName(), viewer.getComponent());
					// The strict greater-than means that, when two viewers tie on priority, the
					// earlier one in the array wins.
					if (highest == null || viewer.getPriority() > highest.getPriority()) {
						highest = viewer;
					}
				}
			}
			catch (RuntimeException e) {
				CharlesContext.getInstance().error("The " + viewer.getName() + " view failed: " + e);
			}
		}
		// indexOfTab gives -1 when the earlier title has no tab now, and that case falls through
		// to the highest-priority viewer.
		int index = shown != null ? indexOfTab(shown) : -1;
		if (index == -1 && highest != null) {
			index = indexOfComponent(highest.getComponent());
		}
		// With a null transaction, or no viewer that applies, index stays -1 and the pane is left
		// empty with nothing selected.
		if (index != -1) {
			setSelectedIndex(index);
		}
	}
}
