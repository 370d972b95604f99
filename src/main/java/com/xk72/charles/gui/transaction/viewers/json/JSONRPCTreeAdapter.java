/*
 * Tree model extending the JSON model with two node kinds. An RPCMethodList's children are its
 * methods. An RPCMethod's children are NamedValue nodes "Parameters", then "Result" and/or
 * "Error". All other nodes fall back to JSONTreeAdapter. The root is a NamedValue labelled
 * "Methods" holding the list.
 */
package com.xk72.charles.gui.transaction.viewers.json;

import com.xk72.charles.gui.transaction.viewers.common.NamedValue;
import com.xk72.charles.gui.transaction.viewers.rpc.RPCMethod;
import com.xk72.charles.gui.transaction.viewers.rpc.RPCMethodList;

public final class JSONRPCTreeAdapter extends JSONTreeAdapter {
    public JSONRPCTreeAdapter(RPCMethodList rpcMethodList) {
        super(new NamedValue("Methods", rpcMethodList));
    }

    protected final String getTypeName(Object object) {
        if (object instanceof RPCMethod) {
            return "Method";
        } else {
            return super.getTypeName(object);
        }
    }

    protected final Object getValue(Object object) {
        if (object instanceof RPCMethod) {
            // An empty value leaves the method row's value cell blank, next to the type "Method".
            return "";
        } else {
            return super.getValue(object);
        }
    }

    protected final Object getNodeChild(Object object, int iIndex) {
        if (object instanceof RPCMethodList) {
            return ((RPCMethodList)object).get(iIndex);
        } else if (object instanceof RPCMethod) {
            RPCMethod method=(RPCMethod)object;
            // Parameters is always index 0, even when the request had no params. Result takes
            // index 1 when present. Error takes index 2 after a Result, or index 1 without one.
            // With both set, the count is 3 and index 2 reaches the Error branch because
            // `iIndex>=1` holds.
            if (iIndex==0) {
                return new NamedValue("Parameters", method.getParameters());
            } else if (iIndex==1 && method.getResult()!=null) {
                return new NamedValue("Result", method.getResult());
            } else if (iIndex>=1 && method.getError()!=null) {
                return new NamedValue("Error", method.getError());
            } else {
                return null;
            }
        } else {
            return super.getNodeChild(object, iIndex);
        }
    }

    protected final int getNodeChildCount(Object object) {
        if (object instanceof RPCMethodList) {
            return ((RPCMethodList)object).size();
        } else if (object instanceof RPCMethod) {
            RPCMethod rpc=(RPCMethod)object;
            // These counts must match the index rules in getNodeChild, or the tree would ask for a
            // child that comes back null.
            if (rpc.getResult()!=null && rpc.getError()!=null) return 3;
            else if (rpc.getResult()==null && rpc.getError()==null) return 1;
            else return 2;
        } else {
            return super.getNodeChildCount(object);
        }
    }
}
