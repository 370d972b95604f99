package com.xk72.charles.gui.lib;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Shows the whole value of a cell of the given column of a table when it is double-clicked.
 */
public class ClickListener extends MouseAdapter {
	private final int column;

	public ClickListener(int column) {
		this.column = column;
	}

	public void mouseClicked(MouseEvent e) {
		if (e.getClickCount() == 2 && e.getSource() instanceof JTable) {
			JTable table = (JTable) e.getSource();
			Point point = e.getPoint();
			int row = table.rowAtPoint(point);
			int viewColumn = table.columnAtPoint(point);
			if (row != -1 && viewColumn != -1 && table.convertColumnIndexToModel(viewColumn) == column) {
				showValue(table.getValueAt(row, viewColumn), point, table);
			}
		}
	}

	/**
	 * Opens a window at the point of the table with the value as text that can be selected and
	 * copied, titled with the first cell of the row at the point.
	 */
	public static void showValue(Object value, Point point, JTable table) {
		JTextArea text = new JTextArea(value != null ? value.toString() : "");
		text.setEditable(false);
		text.setLineWrap(true);
		text.setCaretPosition(0);
		TextComponentUtils.configure(text);
		JScrollPane scrollPane = new JScrollPane(text);
		scrollPane.setPreferredSize(new Dimension(500, 250));

		JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(table), String.valueOf(table.getValueAt(table.rowAtPoint(point), 0)));
		dialog.getContentPane().add(scrollPane, BorderLayout.CENTER);
		dialog.pack();
		Point location = new Point(point);
		SwingUtilities.convertPointToScreen(location, table);
		// kept on the screen
		Rectangle screen = table.getGraphicsConfiguration().getBounds();
		location.x = Math.max(screen.x, Math.min(location.x, screen.x + screen.width - dialog.getWidth()));
		location.y = Math.max(screen.y, Math.min(location.y, screen.y + screen.height - dialog.getHeight()));
		dialog.setLocation(location);
		dialog.setVisible(true);
	}
}
