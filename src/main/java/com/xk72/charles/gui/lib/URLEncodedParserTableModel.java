/*
 * Presents a URLEncodedParser's name/value pairs as a two-column table that the user cannot edit,
 * with each row read from the parser's pair list when the table asks for it.
 */
package com.xk72.charles.gui.lib;

import com.xk72.charles.lib.NameValuePair;
import com.xk72.charles.lib.URLEncodedParser;

import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * The pairs of a URLEncodedParser as rows of name and value.
 */
public class URLEncodedParserTableModel extends AbstractTableModel {
	private final List pairs;

	public URLEncodedParserTableModel(URLEncodedParser parser) {
		// No table event is fired here if this list changes later.
		pairs = parser.getPairs();
	}

	public int getRowCount() {
		return pairs.size();
	}

	public int getColumnCount() {
		return 2;
	}

	public String getColumnName(int column) {
		return column == 0 ? "Name" : "Value";
	}

	public Object getValueAt(int row, int column) {
		NameValuePair pair = (NameValuePair) pairs.get(row);
		// Column 0 gives the name and any other column gives the value.
		return column == 0 ? pair.getName() : pair.getValue();
	}
}
