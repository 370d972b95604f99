package com.xk72.charles.gui.lib.treetable;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.TreePath;

/**
 * A table whose rows are the visible nodes of a tree: the tree is drawn in the column whose class
 * is TreeTableModel, and clicks there reach it, so that nodes open and close as in a tree. The
 * selections of the table and the tree follow each other.
 */
public class JTreeTable extends JTable {
	private final TreeRenderer tree;
	private boolean syncing;

	public JTreeTable(final TreeTableModel model) {
		tree = new TreeRenderer(model);
		tree.setRowHeight(getRowHeight());
		setModel(new AbstractTableModel() {
			public int getRowCount() {
				return tree.getRowCount();
			}

			public int getColumnCount() {
				return model.getColumnCount();
			}

			public String getColumnName(int column) {
				return model.getColumnName(column);
			}

			public Class getColumnClass(int column) {
				return model.getColumnClass(column);
			}

			public Object getValueAt(int row, int column) {
				return model.getValueAt(tree.getPathForRow(row).getLastPathComponent(), column);
			}

			public boolean isCellEditable(int row, int column) {
				return model.isCellEditable(tree.getPathForRow(row).getLastPathComponent(), column);
			}

			public void setValueAt(Object value, int row, int column) {
				model.setValueAt(value, tree.getPathForRow(row).getLastPathComponent(), column);
			}
		});
		tree.addTreeExpansionListener(new TreeExpansionListener() {
			public void treeExpanded(TreeExpansionEvent event) {
				((AbstractTableModel) getModel()).fireTableDataChanged();
			}

			public void treeCollapsed(TreeExpansionEvent event) {
				((AbstractTableModel) getModel()).fireTableDataChanged();
			}
		});
		tree.addTreeSelectionListener(e -> {
			if (!syncing) {
				syncing = true;
				clearSelection();
				int[] rows = tree.getSelectionRows();
				for (int i = 0; rows != null && i < rows.length; i++) {
					addRowSelectionInterval(rows[i], rows[i]);
				}
				syncing = false;
			}
		});
		getSelectionModel().addListSelectionListener(e -> {
			if (!syncing) {
				syncing = true;
				tree.setSelectionRows(getSelectedRows());
				syncing = false;
			}
		});
		setDefaultRenderer(TreeTableModel.class, tree);
		setShowGrid(false);
	}

	public JTree getTree() {
		return tree;
	}

	public void setRowHeight(int rowHeight) {
		super.setRowHeight(rowHeight);
		if (tree != null) {
			tree.setRowHeight(rowHeight);
		}
	}

	/**
	 * A press in the tree's column goes to the tree as well, to open or close the node.
	 */
	protected void processMouseEvent(MouseEvent e) {
		int column = columnAtPoint(e.getPoint());
		if (e.getID() == MouseEvent.MOUSE_PRESSED && column != -1 && getColumnClass(column) == TreeTableModel.class) {
			Rectangle cell = getCellRect(0, column, true);
			tree.dispatchEvent(new MouseEvent(tree, e.getID(), e.getWhen(), e.getModifiersEx(), e.getX() - cell.x, e.getY(), e.getClickCount(), false, e.getButton()));
		}
		super.processMouseEvent(e);
	}

	/**
	 * The tree as the renderer of its column: it spans the table's height and paints the row asked
	 * for.
	 */
	private class TreeRenderer extends JTree implements TableCellRenderer {
		private int visibleRow;

		TreeRenderer(TreeTableModel model) {
			super(model);
		}

		public void setBounds(int x, int y, int width, int height) {
			super.setBounds(x, 0, width, JTreeTable.this.getHeight());
		}

		public void paint(Graphics g) {
			g.translate(0, -visibleRow * getRowHeight());
			super.paint(g);
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
			visibleRow = row;
			return this;
		}
	}
}
