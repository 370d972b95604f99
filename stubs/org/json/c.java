package org.json;

/**
 * Stub for the JSON tokener that the first commit names org.json.c: the served JSONTokener, which
 * here also skips comments between tokens, as JSON written by hand may have them.
 */
public class c extends JSONTokener {
	public c(String text) {
		super(text);
	}

	/**
	 * The next character that is not white space or part of a comment, or 0 at the end.
	 */
	public char d() {
		return nextClean();
	}

	public char nextClean() {
		for (;;) {
			char ch = next();
			if (ch == '/') {
				char after = next();
				if (after == '/') {
					do {
						ch = next();
					} while (ch != '\n' && ch != '\r' && ch != 0);
				}
				else if (after == '*') {
					for (;;) {
						ch = next();
						if (ch == 0) {
							throw syntaxError("Unclosed comment");
						}
						if (ch == '*') {
							if (next() == '/') {
								break;
							}
							back();
						}
					}
				}
				else {
					back();
					return ch;
				}
			}
			else if (ch == 0 || ch > ' ') {
				return ch;
			}
		}
	}
}
