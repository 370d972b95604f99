/*
 * Turns an AMF method list into rows of the AMF tree-table model. The root is a "Methods" named
 * value that wraps the list, and each entry is a method-call node. Each call node is labeled
 * "Method", shows its target in the value column and has two children: its parameters and its
 * result. Any other node goes to the superclass, so these overrides only affect the list and the
 * calls.
 */
package com.xk72.charles.gui.transaction.viewers.amf;

import com.xk72.amf.AMFArray;
import com.xk72.amf.rpc.AMFMethodCall;
import com.xk72.amf.rpc.AMFRPC$AMFMethodList;
import com.xk72.charles.gui.transaction.viewers.common.NamedValue;

final class AMFMethodTreeModel extends AMFTreeTableModel {

	public AMFMethodTreeModel(AMFRPC$AMFMethodList methodList) {
		super(new NamedValue("Methods", methodList));
	}

	protected final String getTypeName(Object object) {
		if (object instanceof AMFMethodCall) {
			return "Method";
		}
		return super.getTypeName(object);
	}

	protected final Object getValue(Object object) {
		if (object instanceof AMFMethodCall) {
			return ((AMFMethodCall)object).getTarget();
		}
		return super.getValue(object);
	}

	/**
	 * Index 0 gives the parameters and index 1 the result. An AMFArray result is labeled "Results"
	 * and gets the extra "" and null constructor arguments; any other result is labeled "Result".
	 * Any other index on a call falls through to the superclass.
	 */
	protected final Object getNodeChild(Object parent, int index) {
		if (parent instanceof AMFRPC$AMFMethodList) {
			return ((AMFRPC$AMFMethodList)parent).get(index);
		}
		else if (parent instanceof AMFMethodCall) {
			switch (index) {
				case 0: return new NamedValue("Parameters", ((AMFMethodCall)parent).getParameters());
				case 1:
					Object result = ((AMFMethodCall)parent).getResult();
					if (result instanceof AMFArray) {
						return new NamedValue("Results", result, "", null);
					}
					return new NamedValue("Result", result);
			}
		}
		return super.getNodeChild(parent, index);
	}

	/**
	 * Must agree with getNodeChild, which handles exactly indices 0 and 1 for a call.
	 */
	protected final int getNodeChildCount(Object parent) {
		if (parent instanceof AMFRPC$AMFMethodList) {
			return ((AMFRPC$AMFMethodList)parent).size();
		}
		else if (parent instanceof AMFMethodCall) {
			return 2;
		}
		return super.getNodeChildCount(parent);
	}

}
