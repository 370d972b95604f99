package org.a.a.a;

import java.util.List;

import org.incava.util.diff.Diff;

/**
 * Stub for the line diff that the first commit names org.a.a.a.b: it hands on to the served
 * org.incava.util.diff.Diff.
 */
public class b {
	private final Diff diff;

	public b(String[] a, String[] b) {
		diff = new Diff(a, b);
	}

	/**
	 * The differences (org.incava.util.diff.Difference) that turn the first lines into the second.
	 */
	public List a() {
		return diff.diff();
	}
}
