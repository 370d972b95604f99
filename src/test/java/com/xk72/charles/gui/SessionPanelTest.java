/*
 * Runs one real exchange through the proxy and checks that it shows up in the session table and
 * message panels. A proxy on a free port and a local HttpServer answering with JSON are started, a
 * SessionPanel is built on the Swing thread, and HttpURLConnection sends a request through the
 * proxy. The test waits for the row, checks its URL and status, collects the message panels to
 * check their tabs, and finally adds a transaction hinted to be selected, expecting the table to
 * select it.
 */
package com.xk72.charles.gui;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.ApplicationConfiguration;
import com.xk72.charles.model.EventAttributes;
import com.xk72.charles.model.NamedValue;
import com.xk72.charles.model.Transaction;

import java.awt.Component;
import java.awt.Container;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class SessionPanelTest {

	/**
	 * Collects the tab titles in tab order, so the lists below compare order as well as names.
	 */
	static List<String> titles(MessagePanel panel) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < panel.getTabCount(); i++) {
			titles.add(panel.getTitleAt(i));
		}
		return titles;
	}

	/**
	 * Walks depth first in component order and does not descend into a MessagePanel. Found panels
	 * therefore come back in layout order: the request panel first, then the response panel.
	 */
	static void messagePanels(Container container, List<MessagePanel> found) {
		for (Component child : container.getComponents()) {
			if (child instanceof MessagePanel) {
				found.add((MessagePanel) child);
			}
			else if (child instanceof Container) {
				messagePanels((Container) child, found);
			}
		}
	}

	@Test
	void exchangeThroughProxyBecomesRowThatFillsRequestAndResponse() throws Exception {
		ApplicationConfiguration configuration = new ApplicationConfiguration();
		configuration.getProxyConfiguration().setPort(0);
		CharlesContext context = CharlesContext.init(configuration);
		int port = context.getProxyManager().start();
		HttpServer origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		origin.createContext("/", exchange -> {
			byte[] body = "{\"a\": 1}".getBytes();
			exchange.getResponseHeaders().add("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		origin.start();
		try {
			// A one-element array lets the Swing-thread lambda hand the panel back to the test
			// thread.
			SessionPanel[] panel = new SessionPanel[1];
			SwingUtilities.invokeAndWait(() -> panel[0] = new SessionPanel(context.getFileManager().getCurrentSession()));
			JTable table = panel[0].getTable();

			URL url = new URL("http://127.0.0.1:" + origin.getAddress().getPort() + "/x?q=1");
			HttpURLConnection connection = (HttpURLConnection) url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port)));
			assertEquals(200, connection.getResponseCode());
			connection.getInputStream().readAllBytes();
			// The row is added asynchronously after the exchange, so the test polls up to 100
			// times at 50 ms, five seconds in all, before giving up.
			for (int i = 0; i < 100 && table.getRowCount() == 0; i++) {
				Thread.sleep(50);
			}
			// Selecting the row is what fills the message panels that the assertions below
			// inspect.
			SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(0, 0));
			assertEquals(url.toString(), table.getValueAt(0, 1));
			assertEquals(200, table.getValueAt(0, 2));

			List<MessagePanel> messages = new ArrayList<>();
			messagePanels(panel[0], messages);
			assertEquals(List.of("Headers", "Query String", "Raw"), titles(messages.get(0)));
			assertEquals(List.of("Headers", "Query String", "Text", "JSON", "JSON Text", "Hex", "Raw"), titles(messages.get(1)));
			// Because the response is application/json, the JSON tab is the one shown by default.
			assertEquals("JSON", messages.get(1).getTitleAt(messages.get(1).getSelectedIndex()));

			Transaction selected = new Transaction();
			selected.setFile("/s");
			// A Select hint set to true asks the table to select this transaction once it is
			// added.
			selected.setProperty(EventAttributes.HINTS, List.of(new NamedValue("Select", Boolean.TRUE)));
			context.getFileManager().getCurrentSession().addTransaction(selected);
			// The empty task waits until the Swing queue has run everything queued before it,
			// including the table update from the add.
			SwingUtilities.invokeAndWait(() -> { });
			// The added transaction is the second row, index 1.
			assertEquals(1, table.getSelectedRow());
		}
		finally {
			origin.stop(0);
		}
	}
}
