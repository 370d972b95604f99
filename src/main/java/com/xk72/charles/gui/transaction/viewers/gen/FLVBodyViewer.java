package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.transaction.viewers.common.AbstractBodyViewer;
import com.xk72.charles.gui.transaction.viewers.common.ViewerPanel;
import com.xk72.charles.model.Transaction;

import javax.swing.JTable;

public final class FLVBodyViewer extends AbstractBodyViewer {
	public final String getName() {
		return "FLV";
	}

	/**
	 * Needs a body that starts with a Flash video's header.
	 */
	public final boolean hasContent(Transaction transaction, int type) {
		byte[] body = getBody(transaction, type);
		return body != null && body.length >= 9 && body[0] == 'F' && body[1] == 'L' && body[2] == 'V';
	}

	/**
	 * A row for the header, then one for each whole tag: its type, timestamp in milliseconds and
	 * data size.
	 */
	public final ViewerPanel createView(Transaction transaction, int type) {
		byte[] body = getBody(transaction, type);
		if (body == null) {
			return null;
		}
		FLVBodyTableModel model = new FLVBodyTableModel(this);
		model.setColumnIdentifiers(new Object[] {"Type", "Timestamp", "Size"});
		int offset = getInt(body, 5, 4);
		model.addRow(new Object[] {"Header: version " + (body[3] & 0xff) + ((body[4] & 4) != 0 ? ", audio" : "") + ((body[4] & 1) != 0 ? ", video" : ""), null, offset});
		// each tag follows the size of the one before it (4 bytes)
		for (int i = offset + 4; i >= 0 && i + 11 <= body.length && i + 11 + getInt(body, i + 1, 3) <= body.length; i += 11 + getInt(body, i + 1, 3) + 4) {
			int tagType = body[i] & 0x1f;
			String name = tagType == 8 ? "Audio" : tagType == 9 ? "Video" : tagType == 18 ? "Script Data" : "Type " + tagType;
			model.addRow(new Object[] {name, getInt(body, i + 4, 3) | (body[i + 7] & 0xff) << 24, getInt(body, i + 1, 3)});
		}
		JTable table = new FLVBodyTable(this, model, "FLVBodyViewer.TABLE_COLUMN_STATES");
		TableUtils.setupTable(table);
		return new ViewerPanel(table);
	}

	/**
	 * The unsigned big-endian number of count bytes at the offset.
	 */
	private static int getInt(byte[] bytes, int offset, int count) {
		int value = 0;
		for (int i = offset; i < offset + count; i++) {
			value = value << 8 | bytes[i] & 0xff;
		}
		return value;
	}
}
