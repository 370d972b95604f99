package com.xk72.charles.gui.transaction.viewers.amf;

import com.xk72.amf.AMFDeserializer;
import com.xk72.amf.AMFMessage;
import com.xk72.amf.rpc.AMFRPC$AMFMethodList;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.transaction.viewers.common.ViewerPanel;
import com.xk72.charles.model.Transaction;

import java.io.IOException;

/**
 * The methods that an AMF request calls, each with its parameters and the result that the response
 * answers it with.
 */
public class AMFRPCViewer extends AbstractAMFViewer {

	public String getName() {
		return "AMF RPC";
	}

	/**
	 * Shown with the request and the response alike, when the request is AMF.
	 */
	public boolean hasContent(Transaction transaction, int type) {
		return super.hasContent(transaction, 1);
	}

	/**
	 * A response that is not AMF (or not there yet) leaves the results empty.
	 */
	public ViewerPanel createView(Transaction transaction, int type) {
		try {
			AMFMessage request = new AMFDeserializer().deserialize(getBody(transaction, 1));
			AMFMessage response = null;
			byte[] body = getBody(transaction, 2);
			if (body != null) {
				try {
					response = new AMFDeserializer().deserialize(body);
				}
				catch (IOException e) {
					// no op, no results
				}
			}
			AMFMethodTreeModel model = new AMFMethodTreeModel(new AMFRPC$AMFMethodList(request, response));
			JTreeTable table = new JTreeTable(model);
			AMFViewer.configureTable(table, model);
			return new ViewerPanel(table);
		}
		catch (IOException e) {
			return createErrorView(transaction, e);
		}
	}

}
