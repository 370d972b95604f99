/*
 * Builds Transactions from raw HTTP text and checks what the header, query, form, raw, text and
 * JSON viewers report and show for them, along with the JSON sniffing and URL-encoded parsing
 * those viewers rely on. The tx and response helpers turn header text into HttpFields and encode
 * bodies as UTF-8. The view helper asserts hasContent before createView and returns the component
 * inside the panel's viewport. The rows helper flattens a JTable into space-separated lines, so a
 * whole view compares as one string. The last argument to hasContent and createView is 1 for the
 * request side and 2 for the response side, as the header and raw cases show.
 */
package com.xk72.charles.gui.transaction.viewers;

import static org.junit.jupiter.api.Assertions.*;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.ApplicationConfiguration;
import com.xk72.charles.gui.find.SearchCriteria;
import com.xk72.charles.gui.transaction.viewers.common.AbstractBodyViewer;
import com.xk72.charles.gui.transaction.viewers.common.ViewerPanel;
import com.xk72.charles.gui.transaction.viewers.gen.*;
import com.xk72.charles.gui.transaction.viewers.gen.TextViewer;
import com.xk72.charles.gui.transaction.viewers.json.*;
import com.xk72.charles.lib.NameValuePair;
import com.xk72.charles.lib.URLEncodedParser;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.http.HttpFields;

import java.awt.Component;
import java.nio.charset.StandardCharsets;

import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultHighlighter;

import org.junit.jupiter.api.Test;

class ViewersTest {

	/**
	 * The method and path are the first two space-separated tokens of the first line, so "GET
	 * /a?x=1 HTTP/1.1" gives "GET" and "/a?x=1". A null response leaves the response unset and
	 * ignores responseBody, and a null body stays null rather than empty.
	 */
	static Transaction tx(String request, String requestBody, String response, String responseBody) throws Exception {
		Transaction t = new Transaction();
		HttpFields header = HttpFields.parse(request);
		t.setMethod(header.getFirstLine().split(" ")[0]);
		t.setFile(header.getFirstLine().split(" ")[1]);
		t.setRequestHeader(header);
		if (requestBody != null) {
			t.setRequestBody(requestBody.getBytes(StandardCharsets.UTF_8));
		}
		if (response != null) {
			t.setResponseHeader(HttpFields.parse(response));
			t.setResponseBody(responseBody != null ? responseBody.getBytes(StandardCharsets.UTF_8) : null);
		}
		return t;
	}

	/**
	 * The "/r" path here is also the one the sniffing test hands to isJsonContent.
	 */
	static Transaction response(String contentType, String body) throws Exception {
		return tx("GET /r HTTP/1.1\nHost: h", null, "HTTP/1.1 200 OK\nContent-Type: " + contentType, body);
	}

	/**
	 * Asserting hasContent first, with the viewer's name as the message, makes a refused
	 * transaction fail here instead of as a cast or null error.
	 */
	static Component view(AbstractBodyViewer viewer, Transaction t, int type) {
		assertTrue(viewer.hasContent(t, type), viewer.getName());
		return ((ViewerPanel) viewer.createView(t, type)).getViewport().getView();
	}

	/** The table's cells, a line for each row. */
	static String rows(Component table) {
		JTable tbl = (JTable) table;
		StringBuilder s = new StringBuilder();
		for (int r = 0; r < tbl.getRowCount(); r++) {
			for (int c = 0; c < tbl.getColumnCount(); c++) {
				// Cells are joined by one space, and a null cell is appended as the text "null",
				// which is why expected rows such as "z null" contain it.
				s.append(c > 0 ? " " : "").append(tbl.getValueAt(r, c));
			}
			s.append('\n');
		}
		return s.toString();
	}

	@Test
	void headersViewerShowsFields() throws Exception {
		Transaction t = tx("GET /a HTTP/1.1\nHost: h\nX-A: 1", null, null, null);
		assertEquals("Host h\nX-A 1\n", rows(view(new HeadersViewer(), t, 1)));
		// With no response, the response side has no headers to show.
		assertFalse(new HeadersViewer().hasContent(t, 2));
	}

	@Test
	void queryStringViewerDecodesPairs() throws Exception {
		// "J%C3%B6rg+B" is percent-decoded as UTF-8 with '+' as a space, giving "Jörg B", and "z"
		// with no '=' gets a null value.
		Transaction t = tx("GET /a?x=1&y=J%C3%B6rg+B&z HTTP/1.1", null, null, null);
		assertEquals("x 1\ny Jörg B\nz null\n", rows(view(new QueryStringViewer(), t, 1)));
		assertFalse(new QueryStringViewer().hasContent(tx("GET /a HTTP/1.1", null, null, null), 1));
	}

	@Test
	void formViewerShowsUrlEncodedBody() throws Exception {
		String form = "POST /f HTTP/1.1\nContent-Type: application/x-www-form-urlencoded; charset=UTF-8";
		// The escaped "%26" becomes the value of c instead of splitting a pair.
		assertEquals("a 1\nb two words\nc &\n", rows(view(new FormViewer(), tx(form, "a=1&b=two+words&c=%26", null, null), 1)));
		// The content type without "form" in it is accepted as well.
		assertTrue(new FormViewer().hasContent(tx("POST /f HTTP/1.1\nContent-Type: application/x-www-urlencoded", "a=1", null, null), 1));
		assertFalse(new FormViewer().hasContent(tx("POST /f HTTP/1.1\nContent-Type: text/plain", "a=1", null, null), 1));
		assertFalse(new FormViewer().hasContent(tx(form, null, null, null), 1));
	}

	@Test
	void rawViewerShowsHeaderAndBody() throws Exception {
		String raw = ((JTextArea) view(new RawViewer(), response("text/plain", "hi"), 2)).getText();
		// The raw text uses CRLF line ends and carries a Content-Length of 2 for the two-byte
		// body, although the parsed response header had none.
		assertEquals("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: 2\r\n\r\nhi", raw);
		assertFalse(new RawViewer().hasContent(tx("GET / HTTP/1.1", null, null, null), 2));
	}

	@Test
	void textViewerFollowsSettingsAndClearsSearch() throws Exception {
		ApplicationConfiguration configuration = new ApplicationConfiguration();
		configuration.getUserInterfaceConfiguration().setLineWrap(true);
		configuration.getUserInterfaceConfiguration().setShowLineNumbers(true);
		// The configuration is installed before the viewer is built, and the view is expected to
		// follow its line wrap and line number settings.
		CharlesContext.init(configuration);
		TextViewer viewer = new TextViewer();
		ViewerPanel panel = viewer.createView(response("text/html", "<p>hé</p>"), 2);
		JTextArea text = (JTextArea) panel.getViewport().getView();
		assertEquals("<p>hé</p>", text.getText());
		assertTrue(text.getLineWrap());
		// A row header is present with line numbers switched on.
		assertNotNull(panel.getRowHeader());

		// A highlight is added by hand so that clearSearch has one to remove.
		text.getHighlighter().addHighlight(0, 2, DefaultHighlighter.DefaultPainter);
		viewer.clearSearch(new SearchCriteria(2));
		// Running an empty task on the event thread lets anything clearSearch queued there finish
		// before the check.
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals(0, text.getHighlighter().getHighlights().length);
		assertFalse(viewer.hasContent(response("text/html", null), 2));
	}

	@Test
	void jsonViewerShowsTree() throws Exception {
		String json = "{\"a\": [1, null, {\"b\": true}]}";
		// Each row is name, type and value, with null for containers. The "b" inside the object at
		// [2] is not listed, so that object starts collapsed.
		assertEquals("a Array null\n[0] Number 1\n[1] Null null\n[2] Object null\n", rows(view(new JSONBodyViewer(), response("text/json", json), 2)));
		// The leading block comment, the "cb.x(" wrapper and the trailing ");" are got past to
		// reach the object.
		assertEquals("a Number 1\n", rows(view(new JSONBodyViewer(), response("application/javascript", "/* c */ cb.x({\"a\": 1});"), 2)));

		// A declared JSON type counts as content before the body is parsed, so broken JSON still
		// gets a view, an error text area instead of a table.
		Component error = view(new JSONBodyViewer(), response("application/json", "{\"a\": "), 2);
		assertTrue(((JTextArea) error).getText().startsWith("The content could not be shown"));
		assertFalse(new JSONBodyViewer().hasContent(response("text/plain", "hello"), 2));
	}

	@Test
	void jsonTextViewerShowsBody() throws Exception {
		assertEquals("[1, 2]", ((JTextArea) view(new JSONTextViewer(), response("application/json", "[1, 2]"), 2)).getText());
	}

	@Test
	void jsonHeaderViewerShowsXJson() throws Exception {
		// The X-JSON header value is read as JSON inside its parentheses, with no body at all.
		Transaction t = tx("GET / HTTP/1.1", null, "HTTP/1.1 200 OK\nX-JSON: ({\"h\": \"v\"})", null);
		assertEquals("h String v\n", rows(view(new JSONHeaderViewer(), t, 2)));
		assertFalse(new JSONHeaderViewer().hasContent(tx("GET / HTTP/1.1", null, "HTTP/1.1 200 OK\nX-JSON: nope", null), 2));
	}

	@Test
	void jsonRpcViewerPairsRequestAndResponse() throws Exception {
		Transaction t = tx("POST /rpc HTTP/1.1\nContent-Type: application/json", "{\"method\": \"add\", \"params\": [1, 2]}",
				"HTTP/1.1 200 OK\nContent-Type: application/json", "{\"result\": 3, \"error\": {\"code\": -1}}");
		// The request's method comes first with an empty value, then its params as "Parameters",
		// then the response's result and error.
		assertEquals("add Method \nParameters Array null\n[0] Number 1\n[1] Number 2\nResult Number 3\nError Object null\ncode Number -1\n",
				rows(view(new JSONRPCBodyViewer(), t, 2)));
		t = tx("POST /rpc HTTP/1.1\nContent-Type: application/json", "{\"id\": 1}", null, null);
		// A request with no method and no response has nothing to show.
		assertFalse(new JSONRPCBodyViewer().hasContent(t, 1));
	}

	@Test
	void jsonSniffingRules() throws Exception {
		// Each case is content type, body and expected answer. Declared JSON passes even with no
		// body. text/plain, text/html and octet-stream pass when the body parses behind
		// whitespace, a callback wrapper or comments, and a "//" inside a string value is not
		// taken as a comment. Plain words, truncated JSON, a missing body and an image type fail.
		String[][] cases = {
				{"application/json", null, "true"}, {"text/plain", " [1]", "true"}, {"text/html", "cb({\"a\": 1})", "true"},
				{"text/html", "cb({\"u\": \"http://a/b\",\n\"n\": 1}) // c", "true"},
				{"application/octet-stream", "/* x */ cb({\"a\": 1})", "true"}, {"text/plain", "hello", "false"},
				{"text/plain", "{\"a\": ", "false"}, {"text/plain", null, "false"}, {"image/png", "{}", "false"}};
		for (String[] c : cases) {
			HttpFields header = HttpFields.parse("HTTP/1.1 200 OK\nContent-Type: " + c[0]);
			byte[] body = c[1] != null ? c[1].getBytes(StandardCharsets.UTF_8) : null;
			assertEquals(Boolean.valueOf(c[2]), AbstractJSONViewerBase.isJsonContent(header, body, "/r"), c[0] + " " + c[1]);
		}
		// An X-JSON header lets an unrelated content type pass.
		HttpFields xjson = HttpFields.parse("HTTP/1.1 200 OK\nContent-Type: application/x-foo\nX-JSON: 1");
		assertTrue(AbstractJSONViewerBase.isJsonContent(xjson, "{}".getBytes(), "/r"));
	}

	@Test
	void urlEncodedParsingRules() {
		// With ISO-8859-1, "%E9" decodes to "é", the empty segment between "&&" yields no pair,
		// "b" has a null value and the invalid escape "%ZZ" is kept as written.
		URLEncodedParser parser = new URLEncodedParser("a=%E9&&b&c=%ZZ", "ISO-8859-1");
		StringBuilder pairs = new StringBuilder();
		for (Object o : parser.getPairs()) {
			pairs.append(((NameValuePair) o).getName()).append('=').append(((NameValuePair) o).getValue()).append(';');
		}
		assertEquals("a=é;b=null;c=%ZZ;", pairs.toString());
		// Re-encoding writes "é" back as "%E9", "b" without '=', and the literal '%' of "%ZZ" as
		// "%25".
		assertEquals("a=%E9&b&c=%25ZZ", parser.toString());
		// An unknown charset name does not throw, and the text comes back unchanged.
		assertEquals("x=%C3%A9", new URLEncodedParser("x=%C3%A9", "no-such-charset").toString());
	}
}
