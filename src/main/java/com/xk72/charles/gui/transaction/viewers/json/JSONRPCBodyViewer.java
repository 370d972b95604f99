/*
 * Shows a JSON-RPC exchange as a tree with a single method node. hasContent needs the mode-1
 * message to pass the JSON checks and the decoded request body to be an object with a "method"
 * member. createView parses the request and response bodies and copies method, params, result and
 * error into an RPCMethod inside an RPCMethodList. That list is shown through JSONRPCTreeAdapter
 * in a JTreeTable set up like the plain JSON tree. Both methods read the request and response
 * directly, so the iMode argument does not choose the message.
 */
package com.xk72.charles.gui.transaction.viewers.json;

import com.xk72.charles.gui.lib.CharlesTreeCellRenderer;
import com.xk72.charles.gui.lib.ClickListener;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.TreeExpandListener;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.transaction.viewers.common.ViewerPanel;
import com.xk72.charles.gui.transaction.viewers.rpc.RPCMethod;
import com.xk72.charles.gui.transaction.viewers.rpc.RPCMethodList;
import com.xk72.charles.lib.BodyUtils;
import com.xk72.charles.model.Transaction;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JSONRPCBodyViewer extends AbstractJSONTreeViewer {
   public final String getName() {
      return "JSON-RPC";
   }

   public final boolean hasContent(Transaction transaction, int iMode) {
      try {
         byte[] requestBody = transaction.getDecodedRequestBody();
         // The check uses mode 1 rather than iMode, so the answer is the same whichever view asks.
         if (!super.hasContent(transaction, 1) || requestBody == null) {
            return false;
         }

         // a JSON-RPC request must carry a "method" member
         new JSONObject(BodyUtils.decodeBody(transaction.getRequestHeader(), requestBody)).getString("method");
         return true;
      } catch (IOException e) {
         return false;
      } catch (JSONException e) {
         return false;
      }
   }

   public final ViewerPanel createView(Transaction transaction, int iMode) {
      try {
         byte[] requestBody = transaction.getDecodedRequestBody();
         byte[] responseBody = transaction.getDecodedResponseBody();
         if (requestBody != null && transaction.getRequestHeader() != null) {
            JSONObject jsonRequest = new JSONObject(BodyUtils.decodeBody(transaction.getRequestHeader(), requestBody));
            JSONObject jsonResponse;
            // A parsed request with no response body or header gives no panel at all.
            if (responseBody == null || transaction.getResponseHeader() == null) {
               return null;
            }

            // A response that is not a JSON object still gives a view, only without result or
            // error.
            try {
               jsonResponse = new JSONObject(BodyUtils.decodeBody(transaction.getResponseHeader(), responseBody));
            } catch (JSONException e) {
               jsonResponse = null;
            }

            String method = jsonRequest.getString("method");
            // A "params" member that is not an array makes getJSONArray throw, and the outer catch
            // turns that into the error view.
            JSONArray parms = jsonRequest.has("params") ? jsonRequest.getJSONArray("params") : null;
            Object result = null;
            Object error = null;
            if (jsonResponse != null) {
               // A JSON `"result": null` passes has() and yields JSONObject.NULL, not Java null,
               // so the Result node is still shown.
               if (jsonResponse.has("result")) {
                  result = jsonResponse.get("result");
               }

               if (jsonResponse.has("error")) {
                  error = jsonResponse.get("error");
               }
            }

            RPCMethod rpcMethod = new RPCMethod();
            rpcMethod.setMethodName(method);
            rpcMethod.setParameters(parms);
            rpcMethod.setResult(result);
            rpcMethod.setError(error);
            RPCMethodList rpcMethodList = new RPCMethodList();
            rpcMethodList.add(rpcMethod);
            JSONRPCTreeAdapter model = new JSONRPCTreeAdapter(rpcMethodList);
            JTreeTable table = new JTreeTable(model);
            table.getTree().setRootVisible(false);
            table.getTree().setShowsRootHandles(true);
            table.getTree().addTreeExpansionListener(new TreeExpandListener());
            table.getTree().setCellRenderer(new CharlesTreeCellRenderer());
            TableUtils.configure(table, true);

            // expand from the bottom up, also reaching rows that appear below each newly expanded node
            for(int i = table.getTree().getRowCount() - 1; i >= 0; --i) {
               table.getTree().expandRow(i);
               table.getTree().expandRow(i + 3);
               table.getTree().expandRow(i + 2);
               table.getTree().expandRow(i + 1);
            }

            table.addMouseListener(new ClickListener(2));
            return new ViewerPanel(table);
         } else {
            return null;
         }
      } catch (IOException e) {
         // IOException comes from reading the decoded request or response body.
         return this.createErrorView(transaction, e);
      } catch (JSONException e) {
         return this.createErrorView(transaction, e);
      }
   }
}
