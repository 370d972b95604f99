package com.xk72.charles.gui.transaction.viewers.json;

import com.xk72.charles.gui.transaction.viewers.common.AbstractTreeModel;
import com.xk72.charles.gui.transaction.viewers.common.NamedValue;

import org.json.JSONException;
import org.json.l;

public class JSONTreeAdapter extends AbstractTreeModel {
    public JSONTreeAdapter(Object root) {
        super(root);
    }

    /**
     * Identity is checked only after the two instanceof tests, so the org.json.a.a marker is
     * reported as "Null", not as an "Object".
     */
    protected String getTypeName(Object object) {
        if (object instanceof org.json.a) {
            return "Object";
        } else if (object instanceof l) {
            return "Array";
        } else if (object == org.json.a.a) {
            return "Null";
        } else {
            return super.getTypeName(object);
        }
    }

    /**
     * Containers get no value cell; their content is shown only through child rows.
     */
    protected Object getValue(Object object) {
        if ((object instanceof org.json.a) || (object instanceof l)) {
            return null;
        } else {
            return super.getValue(object);
        }
    }

    protected Object getNodeChild(Object parent, int iIndex) {
        if (parent instanceof org.json.a) {
            try {
                // Child order follows position iIndex of c(). On a JSONException the row is null
                // instead of an exception.
                String key = (String)((org.json.a)parent).c().a(iIndex);
                Object value = ((org.json.a)parent).a(key);
                return new NamedValue(key, value);
            } catch (JSONException ex) {
                return null;
            }
        } else if (parent instanceof l) {
            try {
                // Array children are labelled by position, e.g. index 2 shows as "[2]".
                return new NamedValue("[" + iIndex + "]", ((l)parent).a(iIndex));
            } catch (JSONException ex) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Leaves report 0 so the tree treats them as non-expandable.
     */
    protected int getNodeChildCount(Object parent) {
        if (parent instanceof org.json.a) {
            return ((org.json.a)parent).b();
        } else if (parent instanceof l) {
            return ((l)parent).a();
        } else {
            return 0;
        }
    }
}
