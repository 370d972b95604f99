/*
 * Adapts parsed org.json values to the tree model. Objects and arrays are branches whose children
 * are NamedValue pairs, labelled by key or by `[i]` and holding the member's value. Any other
 * value is a leaf with no children, typed and valued by the base class, except the NULL marker,
 * which is typed "Null". Subclasses override these four hooks to add their own node kinds and
 * defer to these methods for the rest.
 */
package com.xk72.charles.gui.transaction.viewers.json;

import com.xk72.charles.gui.transaction.viewers.common.AbstractTreeModel;
import com.xk72.charles.gui.transaction.viewers.common.NamedValue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONTreeAdapter extends AbstractTreeModel {
    public JSONTreeAdapter(Object root) {
        super(root);
    }

    /**
     * Identity is checked only after the two instanceof tests, so the JSONObject.NULL marker is
     * reported as "Null", not as an "Object".
     */
    protected String getTypeName(Object object) {
        if (object instanceof JSONObject) {
            return "Object";
        } else if (object instanceof JSONArray) {
            return "Array";
        } else if (object == JSONObject.NULL) {
            return "Null";
        } else {
            return super.getTypeName(object);
        }
    }

    protected Object getValue(Object object) {
        // Containers give a null value, so only their type appears in the row.
        if ((object instanceof JSONObject) || (object instanceof JSONArray)) {
            return null;
        } else {
            return super.getValue(object);
        }
    }

    protected Object getNodeChild(Object parent, int iIndex) {
        if (parent instanceof JSONObject) {
            try {
                // Child order follows position iIndex of names(). On a JSONException the row is null
                // instead of an exception.
                String key = ((JSONObject)parent).names().getString(iIndex);
                Object value = ((JSONObject)parent).get(key);
                return new NamedValue(key, value);
            } catch (JSONException ex) {
                return null;
            }
        } else if (parent instanceof JSONArray) {
            try {
                // The label carries the position, for example index 2 becomes "[2]".
                return new NamedValue("[" + iIndex + "]", ((JSONArray)parent).get(iIndex));
            } catch (JSONException ex) {
                return null;
            }
        } else {
            return null;
        }
    }

    protected int getNodeChildCount(Object parent) {
        if (parent instanceof JSONObject) {
            // The number of keys, which matches the size of names() used by getNodeChild.
            return ((JSONObject)parent).length();
        } else if (parent instanceof JSONArray) {
            return ((JSONArray)parent).length();
        } else {
            return 0;
        }
    }
}
