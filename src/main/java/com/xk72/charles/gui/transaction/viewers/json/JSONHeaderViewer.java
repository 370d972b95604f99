package com.xk72.charles.gui.transaction.viewers.json;

import com.xk72.charles.gui.transaction.viewers.common.ViewerPanel;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.HTTPMessage;

import org.json.JSONException;
import org.json.JSONObject;

public final class JSONHeaderViewer extends AbstractJSONTreeViewer {
   private static final String HEADER_NAME = "X-JSON";

   /**
    * The X-JSON field must parse as a JSONObject after stripping parentheses. A JSONException means
    * not applicable.
    */
   public final boolean hasContent(Transaction transaction, int iMode) {
      HTTPMessage header = this.getMessage(transaction, iMode);
      if (header != null) {
         if (header.getField("X-JSON") != null) {
            try {
               String headerJson = header.getField("X-JSON");
               new JSONObject(stripParentheses(headerJson));
               return true;
            } catch (JSONException e) {
               return false;
            }
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   public final String getName() {
      return "JSON Header";
   }

   public final ViewerPanel createView(Transaction transaction, int iMode) {
      HTTPMessage header = this.getMessage(transaction, iMode);
      // This relies on hasContent having confirmed that the X-JSON field is present.
      return header != null ? super.buildTreeViewer(transaction, stripParentheses(header.getField("X-JSON"))) : null;
   }

   // removes one pair of enclosing round brackets around the header value
   private static String stripParentheses(String str) {
      String trimmed = str.trim();
      // The value is always trimmed, and only one outer pair is removed. Example: " ((x)) "
      // becomes "(x)".
      if (trimmed.startsWith("(") && trimmed.endsWith(")")) {
         trimmed = trimmed.substring(1, trimmed.length() - 1);
      }

      return trimmed;
   }
}
