/*
 * A tree table over the given model that also holds the AMF body editor passed in with it.
 */
package com.xk72.charles.gui.transaction.editors.amf;

import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.lib.treetable.TreeTableModel;

class AmfBodyEditorTable extends JTreeTable {
    /**
     * Visible within the package and fixed when the table is made.
     */
    final AmfBodyEditor viewer;

    AmfBodyEditorTable(AmfBodyEditor viewer, TreeTableModel model) {
        super(model);
        this.viewer = viewer;
    }
}
