package com.xk72.charles.gui.transaction.viewers.common;

import java.awt.Component;

import javax.swing.JScrollPane;

/**
 * What a viewer shows: its component, scrolled, with an optional row header such as line numbers.
 */
public class ViewerPanel extends JScrollPane {
	public ViewerPanel(Component view) {
		this(view, null);
	}

	public ViewerPanel(Component view, Component rowHeader) {
		super(view);
		if (rowHeader != null) {
			setRowHeaderView(rowHeader);
		}
	}
}
