/*
 * Shows a message body as a JSON tree. The body is decoded with BodyUtils.decodeBody and handed to
 * buildTreeViewer. The viewer is offered only when a body exists and the inherited content checks
 * accept it.
 */
package com.xk72.charles.gui.transaction.viewers.json;

import com.xk72.charles.gui.transaction.viewers.common.ViewerPanel;
import com.xk72.charles.lib.BodyUtils;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.HTTPMessage;

public final class JSONBodyViewer extends AbstractJSONTreeViewer {
   public final String getName() {
      return "JSON";
   }

   public final ViewerPanel createView(Transaction transaction, int iMode) {
      HTTPMessage header = this.getMessage(transaction, iMode);
      byte[] body = this.getBody(transaction, iMode);
      // Gives no panel when either the header or the body is missing.
      return header != null && body != null ? super.buildTreeViewer(transaction, BodyUtils.decodeBody(header, body)) : null;
   }

   public final boolean hasContent(Transaction transaction, int iMode) {
      return this.getBody(transaction, iMode) != null && super.hasContent(transaction, iMode);
   }
}
