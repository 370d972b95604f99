/*
 * Checks several transaction actions and views against transactions built by recorded(). The
 * checks cover copying a response to the clipboard, the advanced repeat settings and the repeated
 * requests it sends to a local server, the marks of the header and text diff viewers, and the
 * chart model that sums response sizes by content type.
 */
package com.xk72.charles.gui.transaction.actions;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.ApplicationConfiguration;
import com.xk72.charles.gui.transaction.chart.ChartTypeInfo;
import com.xk72.charles.gui.transaction.chart.ChartTypeTableModel;
import com.xk72.charles.gui.transaction.diff.viewers.HeadersDiffViewer;
import com.xk72.charles.gui.transaction.diff.viewers.TextDiffViewer;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.http.HttpFields;

import java.awt.Container;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;

import javax.swing.JCheckBox;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.Highlighter;

import org.junit.jupiter.api.Test;

class ActionsTest {
	/**
	 * A null response gives the transaction no response header at all. Every response is recorded
	 * with a header size of 100 plus the body length, which the chart test's sums depend on.
	 */
	private static Transaction recorded(String response, byte[] body) throws Exception {
		ProxyEvent e = new ProxyEvent(null);
		e.setMethod("GET");
		e.setProtocol("http");
		e.setHost("127.0.0.1");
		e.setFile("/f");
		e.setProtocolVersion("HTTP/1.1");
		e.setRequestHeader(HttpFields.parse("GET /f HTTP/1.1\nHost: 127.0.0.1"));
		e.setResponseHeader(response != null ? HttpFields.parse("HTTP/1.1 200 OK\n" + response) : null);
		e.setResponseHeaderSize(100);
		e.setResponseSize(body.length);
		return new Transaction(e, null, body);
	}

	@Test
	void copyResponseAsTextOrAsBytesOfABinaryType() throws Exception {
		Transferable text = new CopyToClipboardAction$Response(recorded("Content-Type: text/plain; charset=UTF-8", "h\u00e9".getBytes("UTF-8"))).getBody();
		assertEquals("h\u00e9", text.getTransferData(DataFlavor.stringFlavor));
		byte[] png = {(byte) 0x89, 'P', 'N', 'G', 0};
		Transferable binary = new CopyToClipboardAction$Response(recorded("Content-Type: image/png", png)).getBody();
		// A binary type offers no string flavor. Its first flavor delivers the raw bytes as an
		// InputStream, unchanged.
		assertFalse(binary.isDataFlavorSupported(DataFlavor.stringFlavor));
		assertArrayEquals(png, ((InputStream) binary.getTransferData(binary.getTransferDataFlavors()[0])).readAllBytes());
	}

	@Test
	void settingsPanelSavesTheSettingsAndRepeatsIntoANewSession() throws Exception {
		CharlesContext context = CharlesContext.init(new ApplicationConfiguration());
		HttpServer origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		origin.createContext("/", x -> {
			x.sendResponseHeaders(200, 2);
			x.getResponseBody().write("ok".getBytes());
			x.close();
		});
		origin.start();
		try {
			Transaction t = recorded(null, new byte[0]);
			t.setPort(origin.getAddress().getPort());
			// The single transaction targets the local origin, so the repeats have a real server
			// to reach.
			AdvancedRepeatAction$MySettingsPanel panel = new AdvancedRepeatAction$MySettingsPanel(new AdvancedRepeatAction(new Transaction[] {t}));
			// the components in the order added: label, label, iterations, label, concurrency, check box
			((JTextField) panel.getComponent(2)).setText("3");
			((JTextField) panel.getComponent(4)).setText("0");
			// A concurrency of 0 is rejected, and the 3 typed into iterations is not stored
			// either.
			assertFalse(panel.save());
			assertEquals(1, AdvancedRepeatAction.iterationCount);

			((JTextField) panel.getComponent(4)).setText("2");
			((JCheckBox) panel.getComponent(5)).setSelected(true);
			assertTrue(panel.save());
			assertEquals(3, AdvancedRepeatAction.iterationCount);
			assertEquals(2, AdvancedRepeatAction.concurrencyLevel);
			assertTrue(AdvancedRepeatAction.newSessionEnabled);
			// With the new-session option set, the results go to a second session, index 1.
			Session results = (Session) context.getFileManager().getSessions().get(1);
			// Repeats run in the background, so the test polls every 10 ms for up to 20 seconds.
			// Six transactions matches 3 iterations times a concurrency of 2.
			for (long end = System.currentTimeMillis() + 20000; results.getTransactions().size() < 6 && System.currentTimeMillis() < end; ) {
				Thread.sleep(10);
			}
			assertEquals(6, results.getTransactions().size());
			assertEquals("ok", new String(((Transaction) results.getTransactions().get(5)).getResponseBody()));
			// The current session stays empty, because the repeats went only to the new session.
			assertTrue(context.getFileManager().getCurrentSession().getTransactions().isEmpty());
		} finally {
			origin.stop(0);
		}
	}

	/** The marked lines of each side of the diff view, each side ended by " |". */
	private static String marked(Container view) {
		// For each side of the diff (a JTextArea inside a scroll pane) this appends the trimmed
		// text of each highlight, then closes the side with " |".
		StringBuilder s = new StringBuilder();
		for (java.awt.Component side : view.getComponents()) {
			JTextArea area = (JTextArea) ((JScrollPane) side).getViewport().getView();
			for (Highlighter.Highlight h : area.getHighlighter().getHighlights()) {
				// The end offset is clamped to the text length, because a highlight can reach past
				// the end of the text.
				s.append(' ').append(area.getText().substring(h.getStartOffset(), Math.min(h.getEndOffset(), area.getText().length())).trim());
			}
			s.append(" |");
		}
		return s.toString();
	}

	@Test
	void diffViewersMarkTheChangedLines() throws Exception {
		Transaction a = recorded("Server: a\nX: same", "one\ntwo\nthree".getBytes());
		// The "Transaction.Diff" property holds the transaction to compare against; side 2
		// compares the responses.
		a.setProperty("Transaction.Diff", recorded("Server: b\nX: same", "one\n2\nthree\nfour".getBytes()));
		HeadersDiffViewer headers = new HeadersDiffViewer();
		headers.updateDiff(a, 2);
		// X is the same on both sides, so only the Server lines are marked, one on each side.
		assertEquals(" Server: a | Server: b |", marked(headers.getComponent()));
		TextDiffViewer text = new TextDiffViewer();
		text.updateDiff(a, 2);
		// "two" against "2" is a change, marked on both sides. "four" exists only on the right, so
		// only the right side marks it.
		assertEquals(" two | 2 four |", marked(text.getComponent()));
	}

	@Test
	void chartSumsResponseSizesByContentType() throws Exception {
		ChartTypeTableModel model = new ChartTypeTableModel();
		// The fourth transaction has no response header; it gets no row and adds nothing to the
		// total.
		model.setTransactions(Arrays.asList(recorded("Content-Type: text/html", new byte[500]),
				recorded("Content-Type: image/png", new byte[200]),
				recorded("Content-Type: text/html; charset=UTF-8", new byte[300]), recorded(null, new byte[0])));
		assertEquals(3, model.getRowCount());
		assertEquals("text/html", model.getValueAt(0, 0));
		// The charset parameter is dropped, so both HTML responses share one row: (500 + 100) +
		// (300 + 100) = 1000 bytes, which is 77% of the 1300 total.
		assertEquals("1000 bytes (77%, 2 responses)", model.getValueAt(0, 1).toString());
		assertEquals("image/png", model.getValueAt(1, 0));
		// The PNG row is 200 + 100 = 300 bytes, and its fraction is 300 / 1000, measured against
		// the largest row rather than the 1300 total.
		assertEquals(0.3, ((ChartTypeInfo) model.getValueAt(1, 1)).getFraction(), 1e-9);
		assertEquals("Total Size", model.getValueAt(2, 0));
		// The total of 1300 bytes is shown rounded as 1.3 KB.
		assertEquals("1.3 KB", model.getValueAt(2, 1));
	}
}
