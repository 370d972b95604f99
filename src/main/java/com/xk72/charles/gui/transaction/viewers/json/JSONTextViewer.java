package com.xk72.charles.gui.transaction.viewers.json;

import com.xk72.charles.gui.transaction.viewers.TextViewer;
import com.xk72.charles.gui.transaction.viewers.base.ViewerPanel;
import com.xk72.charles.gui.transaction.viewers.gen.GenericTextViewer;
import com.xk72.charles.model.Transaction;

public final class JSONTextViewer extends AbstractJSONViewerBase {
   /**
    * Each viewer instance holds its own text viewer.
    */
   private TextViewer textViewer = new GenericTextViewer();

   public final String getName() {
      return "JSON Text";
   }

   public final ViewerPanel buildViewer(Transaction transaction, int iMode) {
      String jsonText;
      // Shows the body as plain text, or no viewer when there is no body text.
      return (jsonText = this.getBodyText(transaction, iMode)) != null ? this.textViewer.createViewer(jsonText) : null;
   }
}
