package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.transaction.viewers.common.AbstractBodyViewer;
import com.xk72.charles.gui.transaction.viewers.common.ViewerPanel;
import com.xk72.charles.lib.BodyUtils;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.HTTPMessage;
import com.xk72.proxy.http.HttpFields;

import java.nio.charset.StandardCharsets;

import javax.swing.tree.DefaultMutableTreeNode;

public final class MultipartBodyViewer extends AbstractBodyViewer {
	public final String getName() {
		return "Multipart";
	}

	/**
	 * Needs a body of a multipart content type with a boundary.
	 */
	public final boolean hasContent(Transaction transaction, int type) {
		HTTPMessage message = getMessage(transaction, type);
		return message != null && hasBody(transaction, type) && getBoundary(message) != null;
	}

	/**
	 * A node for each part, holding its content type, with its header fields under it and then its
	 * content: the text, or the size of a part that is not text.
	 */
	public final ViewerPanel createView(Transaction transaction, int type) {
		HTTPMessage message = getMessage(transaction, type);
		byte[] body = getBody(transaction, type);
		if (body == null) {
			return null;
		}
		try {
			NamedValueTreeModel model = new NamedValueTreeModel();
			// one char a byte, after a CRLF so that each delimiter, the first too, starts with one
			String text = "\r\n" + new String(body, StandardCharsets.ISO_8859_1);
			String delimiter = "\r\n--" + getBoundary(message);
			int start = text.indexOf(delimiter);
			for (int n = 1; start != -1 && !text.startsWith("--", start + delimiter.length()); n++) {
				int head = text.indexOf("\r\n", start + delimiter.length());
				int end = head != -1 ? text.indexOf(delimiter, head) : -1;
				int content = head != -1 ? text.indexOf("\r\n\r\n", head) : -1;
				if (end == -1 || content == -1 || content + 4 > end) {
					break;
				}
				HttpFields fields = HttpFields.parse(text.substring(head, content));
				String contentType = BodyUtils.getContentType(fields);
				DefaultMutableTreeNode part = model.add(null, "Part " + n, contentType != null ? contentType : "text/plain");
				for (int i = 0; i < fields.getFieldCount(); i++) {
					model.add(part, fields.getFieldName(i), fields.getFieldValue(i));
				}
				if (contentType == null || contentType.startsWith("text/") || contentType.endsWith("json") || contentType.endsWith("xml")) {
					model.add(part, "Content", BodyUtils.decodeBodyPart(fields, body, content + 2, end - content - 4));
				}
				else {
					model.add(part, "Size", end - content - 4);
				}
				start = end;
			}
			return NamedValueTreeModel.createView(new MultipartTable(this, model));
		}
		catch (Exception e) {
			return createErrorView(transaction, e);
		}
	}

	/**
	 * The boundary parameter of a multipart Content-Type, or null.
	 */
	private static String getBoundary(HTTPMessage message) {
		String contentType = BodyUtils.getContentType(message);
		if (contentType != null && contentType.startsWith("multipart/")) {
			for (String param : message.getField("Content-Type").split(";")) {
				param = param.trim();
				if (param.regionMatches(true, 0, "boundary=", 0, 9)) {
					return param.substring(9).replace("\"", "");
				}
			}
		}
		return null;
	}
}
