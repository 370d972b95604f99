package com.xk72.charles.gui.transaction.viewers.common;

/**
 * A node of a viewer's tree whose name can be changed.
 */
public interface RenamableNode {
	boolean isRenamable();

	void setName(String name);
}
