package com.xk72.charles.gui.transaction.editors;

import com.xk72.charles.gui.lib.MemoryJTable;
import com.xk72.charles.gui.lib.TableUtils;

/**
 * A MemoryJTable belonging to a given
 * {@link com.xk72.charles.gui.transaction.editors.FormBodyEditor}.
 */
class FormBodyEditorTable extends MemoryJTable {
    /**
     * The FormBodyEditor
     */
    final FormBodyEditor editor;

    /**
     * Creates a FormBodyEditorTable using the given column state key.
     */
    FormBodyEditorTable(FormBodyEditor editor, String columnStateKey) {
        // The column state is kept under columnStateKey by MemoryJTable.
        super(columnStateKey);
        this.editor = editor;
    }

    /**
     * Sets the widths of columns
     */
    protected void layoutColumns() {
        // Column 0 is sized by TableUtils.packColumn with 5, and column 1 takes the remaining
        // width.
        TableUtils.packColumn(this, 0, 5);
        TableUtils.fillColumn(this, 1);
    }
}
