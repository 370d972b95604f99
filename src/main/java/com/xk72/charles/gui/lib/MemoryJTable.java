package com.xk72.charles.gui.lib;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.table.TableModel;

/**
 * A table that remembers the column widths the user sets, under its key, for the next table with
 * the same key while the program runs. Until then layoutColumns sizes the columns. Used on the
 * event thread only.
 */
public class MemoryJTable extends JTable {
	private static final Map columnStates = new HashMap();

	private final String key;
	private boolean layingOut;

	public MemoryJTable(TableModel model, String key) {
		super(model);
		this.key = key;
	}

	public MemoryJTable(String key) {
		this.key = key;
	}

	/**
	 * Sets the preferred widths of the columns when no widths are remembered; the table's layout
	 * then fits them to its width.
	 */
	protected void layoutColumns() {
	}

	public void doLayout() {
		if (!layingOut) {
			layingOut = true;
			try {
				if (getTableHeader() != null && getTableHeader().getResizingColumn() != null) {
					super.doLayout();
					int[] widths = new int[getColumnCount()];
					for (int i = 0; i < widths.length; i++) {
						widths[i] = getColumnModel().getColumn(i).getWidth();
					}
					columnStates.put(key, widths);
					return;
				}
				int[] widths = (int[]) columnStates.get(key);
				if (widths != null && widths.length == getColumnCount()) {
					for (int i = 0; i < widths.length; i++) {
						getColumnModel().getColumn(i).setPreferredWidth(widths[i]);
					}
				}
				else {
					layoutColumns();
				}
			}
			finally {
				layingOut = false;
			}
		}
		super.doLayout();
	}
}
