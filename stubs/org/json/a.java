package org.json;

/**
 * Stub for the JSON object that the first commit names org.json.a: it hands on to the served
 * JSONObject. Nested objects and arrays come back as a and l, a JSON null as the marker a.
 */
public class a {
	/**
	 * The value of a JSON null.
	 */
	public static final Object a = JSONObject.NULL;

	private final JSONObject object;

	a(JSONObject object) {
		this.object = object;
	}

	/**
	 * Parses the text as a JSON object.
	 */
	public a(String text) {
		this(new JSONObject(new c(text)));
	}

	/**
	 * The number of members.
	 */
	public int b() {
		return object.length();
	}

	/**
	 * The names of the members.
	 */
	public l c() {
		JSONArray names = object.names();
		return new l(names != null ? names : new JSONArray());
	}

	public Object a(String key) {
		return wrap(object.get(key));
	}

	public String g(String key) {
		return object.getString(key);
	}

	public boolean h(String key) {
		return object.has(key);
	}

	public l e(String key) {
		return new l(object.getJSONArray(key));
	}

	static Object wrap(Object value) {
		if (value instanceof JSONObject) {
			return new a((JSONObject) value);
		}
		if (value instanceof JSONArray) {
			return new l((JSONArray) value);
		}
		return value;
	}
}
