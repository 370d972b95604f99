/*
 * Feeds each format viewer a body built in its format and compares what it shows, using the
 * response, tx, view and rows helpers from ViewersTest. The formats covered are hex and compressed
 * bytes, cookies, Basic and NTLM authentication, multipart parts, SWF headers in each of their
 * three compressions, and FLV tags. Where a viewer shouldn't apply, the test checks that
 * hasContent returns false.
 */
package com.xk72.charles.gui.transaction.viewers;

import static com.xk72.charles.gui.transaction.viewers.ViewersTest.*;
import static org.junit.jupiter.api.Assertions.*;

import com.xk72.charles.gui.transaction.viewers.common.ViewerPanel;
import com.xk72.charles.gui.transaction.viewers.gen.*;
import com.xk72.charles.model.Transaction;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.zip.DeflaterOutputStream;

import javax.swing.JTextPane;

import jcifs.ntlmssp.Type3Message;
import jcifs.util.Base64;

import org.junit.jupiter.api.Test;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

class FormatViewersTest {

	/**
	 * The body is set after the response is built, so the bytes are stored exactly as given.
	 */
	static Transaction body(byte[] body) throws Exception {
		Transaction t = response("application/octet-stream", null);
		t.setResponseBody(body);
		return t;
	}

	@Test
	void hexAndCompressedViewersShowBytes() throws Exception {
		Transaction t = response("text/plain\nContent-Encoding: gzip", "hi");
		// The row gives the offset as eight hex digits, then five characters of hex for the two
		// bytes, then 44 spaces of padding before the text column.
		assertEquals("00000000  68 69" + " ".repeat(44) + "hi\n", ((JTextPane) view(new HexBodyViewer(), t, 2)).getText());
		// The compressed viewer shows the stored bytes, which start with the gzip magic 1f 8b and
		// method 08.
		assertTrue(((JTextPane) view(new CompressedBodyViewer(), t, 2)).getText().startsWith("00000000  1f 8b 08"));
		// Without a Content-Encoding there are no compressed bytes, so this viewer has nothing to
		// show.
		assertFalse(new CompressedBodyViewer().hasContent(response("text/plain", "hi"), 2));
		// a row of 16 bytes stays on one line in a narrow pane, which scrolls sideways
		ViewerPanel panel = new HexBodyViewer().createView(body(new byte[16]), 2);
		panel.setSize(200, 200);
		// The panel and then its viewport are laid out by hand so the pane gets a real size
		// without being shown.
		panel.doLayout();
		panel.getViewport().doLayout();
		JTextPane pane = (JTextPane) panel.getViewport().getView();
		assertTrue(pane.getWidth() > 200, pane.getSize().toString());
		// Offset 0 and the first newline share a y position, so the 16-byte row did not wrap.
		assertEquals(pane.modelToView2D(0).getY(), pane.modelToView2D(pane.getText().indexOf('\n')).getY());
	}

	@Test
	void cookieViewerShowsCookiesAndAttributes() throws Exception {
		Transaction t = tx("GET / HTTP/1.1\nCookie: a=1; b=2", null, "HTTP/1.1 200 OK\nSet-Cookie: sid=x; Path=/; HttpOnly", null);
		assertEquals("a String 1\nb String 2\n", rows(view(new CookieViewer(), t, 1)));
		assertEquals("sid String x\nPath String /\nHttpOnly Boolean true\n", rows(view(new CookieViewer(), t, 2)));
	}

	@Test
	void authenticationViewerDecodesBasicAndNtlm() throws Exception {
		// The Type 3 message is built with zeroed 24-byte responses and known domain, user and
		// workstation names, so the decoded fields can be checked below.
		String ntlm = Base64.encode(new Type3Message(0, new byte[24], new byte[24], "DOM", "BOB", "WS").toByteArray());
		// The password contains a colon. Splitting at the first colon gives user "user" and
		// password "p:w".
		Transaction t = tx("GET / HTTP/1.1\nAuthorization: Basic " + Base64.encode("user:p:w".getBytes()) + "\nProxy-Authorization: NTLM " + ntlm,
				null, "HTTP/1.1 401 No\nWWW-Authenticate: Basic realm=\"r\"", null);
		String rows = rows(view(new AuthenticationViewer(), t, 1));
		// startsWith is used because more NTLM rows follow the message type.
		assertTrue(rows.startsWith("Authorization String Basic\nUser String user\nPassword String p:w\nProxy-Authorization String NTLM\nType Number 3\n"), rows);
		assertTrue(rows.contains("Domain String DOM\nUser String BOB\nWorkstation String WS\n"), rows);
		assertEquals("WWW-Authenticate String Basic\nParameters String realm=\"r\"\n", rows(view(new AuthenticationViewer(), t, 2)));
	}

	@Test
	void multipartViewerShowsParts() throws Exception {
		// The "pre" preamble comes before the first boundary. Part 1 has no Content-Type and is
		// shown as text/plain. \1\2\3 are three bytes, which part 2 reports by size.
		String body = "pre\r\n--b\r\nContent-Disposition: form-data; name=\"a\"\r\n\r\nhé\r\n--b\r\nContent-Type: image/png\r\n\r\n\1\2\3\r\n--b--\r\n";
		Transaction t = tx("POST /u HTTP/1.1\nContent-Type: multipart/form-data; boundary=\"b\"", body, null, null);
		assertEquals("Part 1 String text/plain\nContent-Disposition String form-data; name=\"a\"\nContent String hé\n"
				+ "Part 2 String image/png\nContent-Type String image/png\nSize Number 3\n", rows(view(new MultipartBodyViewer(), t, 1)));
		// Without a boundary parameter the body can't be split, so the viewer has no content.
		assertFalse(new MultipartBodyViewer().hasContent(tx("POST /u HTTP/1.1\nContent-Type: multipart/form-data", body, null, null), 1));
	}

	@Test
	void swfViewerReadsPlainZlibAndLzmaHeaders() throws Exception {
		// 550 x 400 px, 24 frames a second, 1 frame
		byte[] rest = {0x78, 0, 5, 0x5f, 0, 0, 0x0f, (byte) 0xa0, 0, 0, 24, 1, 0};
		ByteArrayOutputStream fws = new ByteArrayOutputStream();
		// The SWF header is the signature, version 10, then the uncompressed length in
		// little-endian: 8 header bytes + 13 bytes of rest = 21.
		fws.write(new byte[] {'F', 'W', 'S', 10, 21, 0, 0, 0});
		fws.write(rest);
		ByteArrayOutputStream cws = new ByteArrayOutputStream();
		cws.write(new byte[] {'C', 'W', 'S', 10, 21, 0, 0, 0});
		DeflaterOutputStream zlib = new DeflaterOutputStream(cws);
		zlib.write(rest);
		zlib.close();
		ByteArrayOutputStream lzma = new ByteArrayOutputStream();
		// Giving the known size makes the stream write a .lzma header of 13 bytes: 5 property
		// bytes and an 8-byte size.
		try (LZMAOutputStream out = new LZMAOutputStream(lzma, new LZMA2Options(), rest.length)) {
			out.write(rest);
		}
		// ZWS: the compressed length, then the .lzma header's 5 bytes of properties without its size
		byte[] lz = lzma.toByteArray();
		ByteArrayOutputStream zws = new ByteArrayOutputStream();
		// Only the low byte of the compressed length is written, which holds while the LZMA data
		// is under 256 bytes.
		zws.write(new byte[] {'Z', 'W', 'S', 10, 21, 0, 0, 0, (byte) (lz.length - 13), 0, 0, 0});
		zws.write(lz, 0, 5);
		zws.write(lz, 13, lz.length - 13);
		String fields = "Version Number 10\nLength Number 21\nFrame Size String 550 x 400\nFrame Rate Number 24.0\nFrame Count Number 1\n";
		assertEquals("Signature String FWS\nCompression String None\n" + fields, rows(view(new SWFBodyViewer(), body(fws.toByteArray()), 2)));
		assertEquals("Signature String CWS\nCompression String zlib\n" + fields, rows(view(new SWFBodyViewer(), body(cws.toByteArray()), 2)));
		assertEquals("Signature String ZWS\nCompression String LZMA\n" + fields, rows(view(new SWFBodyViewer(), body(zws.toByteArray()), 2)));
		// An unknown signature such as GWS means the body is not treated as SWF.
		assertFalse(new SWFBodyViewer().hasContent(body("GWS hello".getBytes()), 2));
	}

	@Test
	void flvViewerListsHeaderAndTags() throws Exception {
		byte[] flv = {'F', 'L', 'V', 1, 5, 0, 0, 0, 9, 0, 0, 0, 0, 9, 0, 0, 2, 0, 0, 40, 0, 0, 0, 0, 1, 2, 0, 0, 0, 13,
				8, 0, 0, 1, 0, 1, 0, 1, 0, 0, 0, 7, 0, 0, 0, 12, 9, 0, 0};
		// The output is a header row followed by one row per tag.
		assertEquals("Header: version 1, audio, video null 9\nVideo 40 2\nAudio 16777472 1\n", rows(view(new FLVBodyViewer(), body(flv), 2)));
		// a tag whose data is cut off is not listed
		byte[] cut = Arrays.copyOf(flv, 59);
		// Arrays.copyOf pads the 49 bytes with ten zeros to 59. The bytes written at offset 46
		// start one more tag after those listed, and the rows are unchanged.
		System.arraycopy(new byte[] {8, 0, 0, 5}, 0, cut, 46, 4);
		assertEquals("Header: version 1, audio, video null 9\nVideo 40 2\nAudio 16777472 1\n", rows(view(new FLVBodyViewer(), body(cut), 2)));
	}
}
