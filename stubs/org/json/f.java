package org.json;

/**
 * Stub for the JSON object parsed from text that the first commit names org.json.f.
 */
public class f extends a {
	public f(String text) {
		super(text);
	}
}
