package com.xk72.charles.gui.find;

/**
 * What a search looks in: the target is the code of the part of a transaction searched, which
 * each viewer compares with the parts it shows.
 */
public class SearchCriteria {
	private final int target;

	public SearchCriteria(int target) {
		this.target = target;
	}

	public int getTarget() {
		return target;
	}
}
