package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.transaction.viewers.common.AbstractBodyViewer;
import com.xk72.charles.gui.transaction.viewers.common.ViewerPanel;
import com.xk72.charles.model.Transaction;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

import org.tukaani.xz.LZMAInputStream;

public final class SWFBodyViewer extends AbstractBodyViewer {
	public final String getName() {
		return "SWF";
	}

	/**
	 * Needs a body that starts with a Flash file's signature: FWS, or CWS or ZWS when compressed.
	 */
	public final boolean hasContent(Transaction transaction, int type) {
		byte[] body = getBody(transaction, type);
		if (body != null && body.length >= 8 && body[1] == 'W' && body[2] == 'S') {
			return body[0] == 'F' || body[0] == 'C' || body[0] == 'Z';
		}
		return false;
	}

	/**
	 * The header's fields. The frame size, rate and count follow the first 8 bytes, compressed
	 * with zlib (CWS) or LZMA (ZWS: after the compressed length and the 5 bytes of LZMA properties).
	 */
	public final ViewerPanel createView(Transaction transaction, int type) {
		byte[] body = getBody(transaction, type);
		if (body == null) {
			return null;
		}
		try {
			NamedValueTreeModel model = new NamedValueTreeModel();
			model.add(null, "Signature", new String(body, 0, 3, "ISO-8859-1"));
			model.add(null, "Compression", body[0] == 'F' ? "None" : body[0] == 'C' ? "zlib" : "LZMA");
			model.add(null, "Version", body[3] & 0xff);
			model.add(null, "Length", getInt(body, 4) & 0xffffffffL);
			InputStream in = new ByteArrayInputStream(body, 8, body.length - 8);
			if (body[0] == 'C') {
				in = new InflaterInputStream(in);
			}
			else if (body[0] == 'Z') {
				in = new LZMAInputStream(new ByteArrayInputStream(body, 17, body.length - 17), getInt(body, 4) - 8, body[12], getInt(body, 13));
			}
			byte[] rest = in.readNBytes(21);
			// the frame size is a RECT: 5 bits giving the size n of its 4 values, in twips
			int n = (rest[0] & 0xff) >> 3;
			int width = getBits(rest, 5 + n, n) - getBits(rest, 5, n);
			int height = getBits(rest, 5 + 3 * n, n) - getBits(rest, 5 + 2 * n, n);
			int offset = (5 + 4 * n + 7) / 8;
			model.add(null, "Frame Size", width / 20 + " x " + height / 20);
			model.add(null, "Frame Rate", (rest[offset + 1] & 0xff) + (rest[offset] & 0xff) / 256.0);
			model.add(null, "Frame Count", rest[offset + 2] & 0xff | (rest[offset + 3] & 0xff) << 8);
			return NamedValueTreeModel.createView(new SWFTable(this, model));
		}
		catch (Exception e) {
			return createErrorView(transaction, e);
		}
	}

	/**
	 * The little-endian 32-bit value at the offset.
	 */
	private static int getInt(byte[] bytes, int offset) {
		return bytes[offset] & 0xff | (bytes[offset + 1] & 0xff) << 8 | (bytes[offset + 2] & 0xff) << 16 | (bytes[offset + 3] & 0xff) << 24;
	}

	/**
	 * The signed value of count bits starting at the given bit, the highest bit first.
	 */
	private static int getBits(byte[] bytes, int bit, int count) {
		int value = 0;
		for (int i = bit; i < bit + count; i++) {
			value = value << 1 | bytes[i >> 3] >> (7 - (i & 7)) & 1;
		}
		return value << (32 - count) >> (32 - count);
	}
}
