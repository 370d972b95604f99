package org.json;

/**
 * Stub for the JSON array that the first commit names org.json.l: it hands on to the served
 * JSONArray. Nested objects and arrays come back as a and l.
 */
public class l {
	private final JSONArray array;

	l(JSONArray array) {
		this.array = array;
	}

	/**
	 * Parses the text as a JSON array.
	 */
	public l(String text) {
		this(new JSONArray(new c(text)));
	}

	/**
	 * The number of elements.
	 */
	public int a() {
		return array.length();
	}

	public Object a(int index) {
		return a.wrap(array.get(index));
	}
}
