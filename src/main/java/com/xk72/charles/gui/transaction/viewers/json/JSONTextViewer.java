/*
 * Displays the message's text as plain text through a TextViewer when getTextContent returns text.
 * Whether this viewer is offered comes from the inherited JSON content checks.
 */
package com.xk72.charles.gui.transaction.viewers.json;

import com.xk72.charles.gui.transaction.viewers.TextViewer;
import com.xk72.charles.gui.transaction.viewers.common.ViewerPanel;
import com.xk72.charles.model.Transaction;

public final class JSONTextViewer extends AbstractJSONViewerBase {
   private TextViewer textViewer = new com.xk72.charles.gui.transaction.viewers.gen.TextViewer();

   public final String getName() {
      return "JSON Text";
   }

   public final ViewerPanel createView(Transaction transaction, int iMode) {
      String jsonText = this.getTextContent(transaction, iMode);
      // Gives no panel when there is no text.
      return jsonText != null ? this.textViewer.createViewer(jsonText) : null;
   }
}
