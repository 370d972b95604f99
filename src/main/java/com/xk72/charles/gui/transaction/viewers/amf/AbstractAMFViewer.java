/*
 * Base for the AMF views: one applies only to a message whose content type, as BodyUtils reads it,
 * is application/x-amf and which carries a body.
 */
package com.xk72.charles.gui.transaction.viewers.amf;

import com.xk72.charles.gui.transaction.viewers.common.AbstractBodyViewer;
import com.xk72.charles.lib.BodyUtils;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.HTTPMessage;

/**
 * The views of a body of the AMF content type.
 */
public abstract class AbstractAMFViewer extends AbstractBodyViewer {

	public boolean hasContent(Transaction transaction, int type) {
		// Null when the type names neither the request nor the response.
		HTTPMessage message = getMessage(transaction, type);
		// The type check comes first, so a missing message never reaches BodyUtils, and an empty
		// body counts as none.
		return message != null && "application/x-amf".equals(BodyUtils.getContentType(message)) && hasBody(transaction, type);
	}

}
