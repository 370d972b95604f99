package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.lib.BodyUtils;
import com.xk72.proxy.HTTPMessage;

/**
 * Tells binary bodies (images, audio, video, archives, Flash, AMF, ...) from text ones by their
 * content type.
 */
public final class BinaryContent {
	private static final String[] TEXT_TYPES = {"text/", "xml", "json", "javascript", "html", "urlencoded", "css"};

	private BinaryContent() {
	}

	/**
	 * Whether the content type of the header, or else of the path's extension, is known and not a
	 * kind of text.
	 */
	public static boolean isBinary(HTTPMessage header, String path) {
		String contentType = BodyUtils.getContentType(header, path);
		if (contentType == null) {
			return false;
		}
		for (String text : TEXT_TYPES) {
			if (contentType.contains(text)) {
				return false;
			}
		}
		return true;
	}
}
