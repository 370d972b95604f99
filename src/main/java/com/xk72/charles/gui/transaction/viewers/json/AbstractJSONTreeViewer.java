/*
 * Builds the tree-table view for a JSON text. The text first loses any JSONP wrapper through
 * unwrapJsonp, then is parsed as an object, as an array, or wrapped in brackets as an array. The
 * result becomes the root of a JSONTreeAdapter shown in a JTreeTable inside a ViewerPanel. Any
 * exception, including the object parse error rethrown when all three parses fail, is turned into
 * an error view by createErrorView.
 */
package com.xk72.charles.gui.transaction.viewers.json;

import com.xk72.charles.gui.lib.CharlesTreeCellRenderer;
import com.xk72.charles.gui.lib.ClickListener;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.TreeExpandListener;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.transaction.viewers.common.ViewerPanel;
import com.xk72.charles.model.Transaction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractJSONTreeViewer extends AbstractJSONViewerBase {
   protected final ViewerPanel buildTreeViewer(Transaction transaction, String jsonText) {
      try {
         jsonText = unwrapJsonp(jsonText);
         Object jsonObject;
         // try an object, then an array, then the text wrapped as an array; report the object error if all fail
         try {
            jsonObject = new JSONObject(jsonText);
         } catch (JSONException objectException) {
            try {
               jsonObject = new JSONArray(jsonText);
            } catch (JSONException arrayException) {
               try {
                  // Wrapping lets text that is neither an object nor an array still parse, for
                  // example `1,2` becomes `[1,2]` and a bare `"abc"` becomes a one-element array.
                  jsonObject = new JSONArray("[" + jsonText + "]");
               } catch (JSONException wrappedException) {
                  throw objectException;
               }
            }
         }

         JSONTreeAdapter model = new JSONTreeAdapter(jsonObject);
         JTreeTable table = new JTreeTable(model);
         // With the root hidden, its members are the top rows, and root handles keep those rows
         // expandable.
         table.getTree().setRootVisible(false);
         table.getTree().setShowsRootHandles(true);
         table.getTree().addTreeExpansionListener(new TreeExpandListener());
         table.getTree().setCellRenderer(new CharlesTreeCellRenderer());
         TableUtils.configure(table, true);
         // Full expansion only happens for a JSONObject root whose length, the child count used by
         // the tree model, is below 2.
         if (jsonObject instanceof JSONObject && ((JSONObject)jsonObject).length() < 2) {
            // Counting down matters because expanding row i inserts its children below it, so rows
            // 0 to i-1, still to be visited, keep their indexes.
            for(int i = table.getTree().getRowCount() - 1; i >= 0; --i) {
               table.getTree().expandRow(i);
            }
         }

         table.addMouseListener(new ClickListener(2));
         return new ViewerPanel(table);
      } catch (Exception e) {
         return this.createErrorView(transaction, e);
      }
   }
}
