/*
 * Checks that each editor writes its edits back into the transaction and refuses text it can't
 * parse. tx() builds a transaction by saving a raw request through RawEditor, then sets the
 * response. view() opens an editor's component for side 1 (request) or side 2 (response), and
 * save() replaces that component's text before saving. A failed save must leave the earlier
 * request and response untouched.
 */
package com.xk72.charles.gui.transaction.editors;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.*;

import com.xk72.charles.gui.transaction.viewers.common.AbstractBodyViewer;
import com.xk72.charles.gui.transaction.viewers.common.ViewerPanel;
import com.xk72.charles.gui.transaction.viewers.gen.XmlTextViewer;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.http.HttpFields;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;

class EditorsTest {
	/**
	 * The PUT header is only a starting point. The raw editor replaces it with a form POST to
	 * h:8080, and the asserted save also guards this setup.
	 */
	private static Transaction tx(String responseType, String responseBody) throws Exception {
		Transaction t = new Transaction();
		t.setRequestHeader(HttpFields.parse("PUT / HTTP/1.1"));
		assertTrue(save(new RawEditor(), t, 1, "POST /form?a=1 HTTP/1.1\nHost: h:8080\nContent-Type: application/x-www-form-urlencoded\n\nx=1&y=2"));
		t.setProtocol("http");
		t.setResponseHeader(HttpFields.parse("HTTP/1.1 200 OK\nContent-Type: " + responseType));
		t.setResponseBody(responseBody.getBytes(ISO_8859_1));
		return t;
	}

	private static Component view(AbstractBodyViewer editor, Transaction t, int type) {
		// An editor creates a view only where it has content, and the editor's name labels a
		// failed check.
		assertTrue(editor.hasContent(t, type), editor.getName());
		// The viewport's view is the editing component itself, either a text component or a table.
		return ((ViewerPanel) editor.createView(t, type)).getViewport().getView();
	}

	private static boolean save(AbstractBodyViewer editor, Transaction t, int type, String text) {
		((JTextComponent) view(editor, t, type)).setText(text);
		return editor.save();
	}

	@Test
	void eachEditorSavesItsEditsIntoTheTransaction() throws Exception {
		Transaction t = tx("text/plain", "");
		URLEditor url = new URLEditor();
		JTable table = (JTable) view(url, t, 1);
		// In the URL table, column 1 holds the values. Rows 1, 2 and 3 are host, port and path;
		// clearing the port drops ":8080" from the URL.
		table.setValueAt("example.com", 1, 1);
		table.setValueAt("", 2, 1);
		table.setValueAt("/other", 3, 1);
		assertTrue(url.save());
		assertEquals("POST http://example.com/other?a=1", t.toString());

		QueryStringEditor query = new QueryStringEditor();
		((JTable) view(query, t, 1)).setValueAt("b c", 0, 1);
		assertTrue(query.save());
		assertEquals("a=b+c", t.getQuery());

		FormBodyEditor form = new FormBodyEditor();
		((JTable) view(form, t, 1)).setValueAt("zz", 1, 0);
		assertTrue(form.save());
		assertEquals("x=1&zz=2", new String(t.getRequestBody()));

		assertTrue(save(new HeadersEditor(), t, 1, "Host: example.com\nX-Edited: 1"));
		// The header editor keeps the request line and writes the edited fields with CRLF line
		// ends and a closing blank line.
		assertEquals("POST /form?a=1 HTTP/1.1\r\nHost: example.com\r\nX-Edited: 1\r\n\r\n", t.getRequestHeader().toString());

		// the body text is encoded back in the charset of its message
		for (AbstractBodyViewer editor : new AbstractBodyViewer[] {new TextBodyEditor(), new HtmlBodyEditor(), new XmlTextViewer()}) {
			Transaction r = tx(editor instanceof XmlTextViewer ? "text/xml; charset=ISO-8859-1" : "text/html; charset=ISO-8859-1", "<a>\u00e9</a>");
			assertTrue(save(editor, r, 2, "<b>\u00fc</b>"));
			assertArrayEquals("<b>\u00fc</b>".getBytes(ISO_8859_1), r.getResponseBody(), editor.getName());
		}

		// On the response side the raw editor parses the status line, the fields and the body in
		// one go.
		assertTrue(save(new RawEditor(), t, 2, "HTTP/1.1 404 Not Found\nContent-Type: text/plain\n\ngone"));
		assertEquals(404, ((HttpFields) t.getResponseHeader()).getResponseStatus());
		assertEquals("gone", new String(t.getResponseBody()));
	}

	@Test
	void saveMakesTheRequestLineFromTheEditedURL() throws Exception {
		Transaction t = tx("text/plain", "");
		URLEditor url = new URLEditor();
		JTable table = (JTable) view(url, t, 1);
		table.setValueAt("/saved-copy", 3, 1);
		table.setValueAt("s=1", 4, 1);
		// EditFrame.save accepts a null slot in the editor array and rebuilds the request line
		// from the edited path and query.
		assertTrue(EditFrame.save(new AbstractBodyViewer[] {url, null}, t));
		assertEquals("POST /saved-copy?s=1 HTTP/1.1", ((HttpFields) t.getRequestHeader()).getFirstLine());
	}

	@Test
	void rawEditorTakesTheRequestLineAndHostPort() throws Exception {
		Transaction t = tx("text/plain", "");
		assertEquals("POST http://h:8080/form?a=1", t.toString());
		assertEquals("x=1&y=2", new String(t.getRequestBody()));
		assertTrue(save(new RawEditor(), t, 1, "GET / HTTP/1.0\nHost: plain\n\n"));
		assertEquals("GET http://plain/ HTTP/1.0", t + " " + t.getProtocolVersion());
		// A raw request with no body leaves the request body null, not empty.
		assertNull(t.getRequestBody());
		assertTrue(save(new RawEditor(), t, 1, "GET / HTTP/1.1\nHost: [::1]\n\n"));
		// A bracketed IPv6 host keeps its brackets and gets no port.
		assertEquals("GET http://[::1]/", t.toString());
	}

	@Test
	void headerTextThatDoesNotParseIsNotSaved() throws Exception {
		Transaction t = tx("text/plain", "old");
		// A header line without a colon makes the save fail, and the status stays 200.
		assertFalse(save(new HeadersEditor(), t, 2, "HTTP/1.1 500 Error\nnot a field"));
		assertFalse(save(new RawEditor(), t, 2, "HTTP/1.1 500 Error\nnot a field\n\nnew"));
		assertEquals(200, ((HttpFields) t.getResponseHeader()).getResponseStatus());
		assertEquals("old", new String(t.getResponseBody()));
		// a request needs method, file and version, and a header block with a first line
		assertFalse(save(new RawEditor(), t, 1, "GET /only\nHost: h\n\n"));
		// The first line is a header field, so there is no request line.
		assertFalse(save(new RawEditor(), t, 1, "Host: h\n\nbody"));
		// The port after the host is not a number.
		assertFalse(save(new RawEditor(), t, 1, "GET / HTTP/1.1\nHost: h:abc\n\n"));
		// None of the rejected saves touched the request saved by tx().
		assertEquals("x=1&y=2", new String(t.getRequestBody()));
		assertEquals("POST http://h:8080/form?a=1", t.toString());
	}
}
