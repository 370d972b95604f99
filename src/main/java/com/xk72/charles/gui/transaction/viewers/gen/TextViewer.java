/*
 * Text tab: decodes the chosen body with the message's charset and shows it in a single reused
 * read-only text area. It applies the configured line wrap and adds the line-number margin only
 * when the configuration asks for it. hasContent depends on getTextContent, while createView
 * checks the body directly. search returns 0 for targets 2 and 8. clearSearch hands a
 * ClearSearchRunnable to the Swing event thread.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.gui.find.SearchCriteria;
import com.xk72.charles.gui.lib.ScrollControlledTextArea;
import com.xk72.charles.gui.lib.TextComponentUtils;
import com.xk72.charles.gui.transaction.viewers.common.AbstractBodyViewer;
import com.xk72.charles.gui.transaction.viewers.common.ViewerPanel;
import com.xk72.charles.lib.BodyUtils;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.HTTPMessage;

import java.awt.event.MouseListener;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.bounce.text.LineNumberMargin;

public final class TextViewer extends AbstractBodyViewer implements com.xk72.charles.gui.transaction.viewers.TextViewer {
	JTextArea textArea;

	private LineNumberMargin lineNumbers;

	public TextViewer() {
		textArea = new ScrollControlledTextArea();
		textArea.setEditable(false);
		TextComponentUtils.configure(textArea);

		// The margin is built once and tied to the text area. Each view receives either it or
		// null, so changing the setting takes effect on the next view.
		this.lineNumbers = new LineNumberMargin(textArea);
	}

	public final String getName() {
		return "Text";
	}

	public final boolean hasContent(Transaction transaction, int type) {
		if (getTextContent(transaction, type) != null) {
			return true;
		}
		return false;
	}

	public final ViewerPanel createView(Transaction transaction, int type) {
		HTTPMessage message = getMessage(transaction, type);
		byte[] body = getBody(transaction, type);
		if (body != null) {
			String text = BodyUtils.decodeBody(message, body);

			// The configuration is read on every call, so changed wrap or line-number settings
			// apply when the next view is built.
			UserInterfaceConfiguration configuration = CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration();
			textArea.setLineWrap(configuration.isLineWrap());
			textArea.setText(text);
			return new ViewerPanel(textArea, configuration.isShowLineNumbers() ? lineNumbers : null);
		}

		return null;
	}

	/**
	 * Shows the given text, with line wrap and line numbers as the configuration says.
	 */
	public final ViewerPanel createViewer(String text) {
		UserInterfaceConfiguration configuration = CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration();
		textArea.setLineWrap(configuration.isLineWrap());
		textArea.setText(text);
		return new ViewerPanel(textArea, configuration.isShowLineNumbers() ? lineNumbers : null);
	}

	public final Integer search(SearchCriteria criteria) {
		if ((criteria.getTarget() == 2) || (criteria.getTarget() == 8)) {
			return new Integer(0);
		}
		return null;
	}

	public final void clearSearch(SearchCriteria criteria) {
		// invokeLater runs the clearing later on the event dispatch thread, so this method returns
		// before the search is cleared.
		SwingUtilities.invokeLater(new ClearSearchRunnable(this, criteria));
	}

	/**
	 * Unlike RawViewer, the listener is added only to the text area.
	 */
	public final void addMouseListener(MouseListener l) {
		textArea.addMouseListener(l);
	}

	public final int getPriority() {
		return 90;
	}
}
