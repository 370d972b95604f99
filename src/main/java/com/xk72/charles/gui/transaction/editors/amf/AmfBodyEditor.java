/*
 * Editable tree-table view of an AMF message body. createView deserializes the body stream into an
 * AMFMessage and wraps it in an AmfTreeEditModel under a root named "AMF Message". It then builds
 * a new AmfBodyEditorTable with a text-field editor for the tree column and a type combo box. save
 * serializes the same AMFMessage instance the model was built around. The transaction, flags and
 * message from the latest createView are the state save relies on.
 */
package com.xk72.charles.gui.transaction.editors.amf;

import com.xk72.amf.AMFDeserializer;
import com.xk72.amf.AMFMessage;
import com.xk72.amf.AMFSerializer;
import com.xk72.amf.NotAMFException;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.lib.CharlesTreeCellRenderer;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.TreeExpandListener;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.lib.treetable.TreeTableModel;
import com.xk72.charles.gui.transaction.viewers.common.NamedValue;
import com.xk72.charles.gui.transaction.viewers.common.ViewerPanel;
import com.xk72.charles.gui.transaction.viewers.amf.AMFViewer;
import com.xk72.charles.gui.transaction.viewers.amf.ReferenceClickListener;
import com.xk72.charles.model.Transaction;

import java.io.IOException;
import java.io.InputStream;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTextField;

public final class AmfBodyEditor extends AMFViewer {
    private JTreeTable treeTable;
    private Transaction transaction;
    private int flags;
    /**
     * This stays null when the latest createView found no stream or could not deserialize it, and
     * save then writes nothing.
     */
    private AMFMessage message;

    public final String getName() {
        return "AMF";
    }

    public final ViewerPanel createView(Transaction transaction, int flags) {
        this.transaction = transaction;
        this.flags = flags;
        // A message from an earlier call is not saved over a body that is not AMF.
        this.message = null;

        InputStream inputStream = getBodyStream(transaction, flags);
        // With no body stream no viewer is built and null is returned.
        if (inputStream != null) {
            try {
                AMFDeserializer deserializer = new AMFDeserializer();

                message = deserializer.deserialize(inputStream);
                AmfTreeEditModel model = new AmfTreeEditModel(new NamedValue("AMF Message", message));
                treeTable = new AmfBodyEditorTable(this, model);
                treeTable.getTree().addTreeExpansionListener(new TreeExpandListener());

                // The tree column gets a plain text-field editor.
                treeTable.setDefaultEditor(TreeTableModel.class, new DefaultCellEditor(new JTextField()));

                // Set the editor for the type column
                JComboBox typeCombo = new JComboBox(new Object[]{"Boolean", "Number", "String", "Date", "Null", "Undefined"});
                // Column 1 holds the type. The combo's strings are the names that
                // AmfTreeEditModel.setValueAt recognises when it switches a node's type.
                treeTable.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(typeCombo));

                // Row 2 is expanded before the row count is read, so the rows it reveals are
                // included in the loop below.
                treeTable.getTree().expandRow(2);

                // Expand the remaining rows, working up from the bottom
                int rowCount = treeTable.getTree().getRowCount();
                 // Going from the last row upward keeps indices stable: expanding a row inserts
                 // its children below it, so rows above keep the indices counted earlier. With
                 // rowCount 6, rows 5, 4 and 3 are expanded, and children revealed by these
                 // expansions are not visited.
                 for (int row = rowCount - 1; row >= 3; --row) {
                    treeTable.getTree().expandRow(row);
                }
                treeTable.addMouseListener(new ReferenceClickListener(model));
                treeTable.getTree().setCellRenderer(new CharlesTreeCellRenderer());

                TableUtils.configure(treeTable, true);
                return new ViewerPanel(treeTable);
            } catch (NotAMFException amfException) {
                return createMessageView("The data is not valid AMF. Please check the Text view to see if it contains unexpected data.");
            } catch (Throwable exception) {
                return createErrorView(transaction, exception);
            }
        }
        return null;
    }

    public final boolean save() {
        if (!super.save()) return false;

        // Force the editing value to commit (if editing)
        TableUtils.stopEditing(this.treeTable);

        if (this.transaction != null && this.message != null) {
            AMFSerializer serializer = new AMFSerializer();
            try {
                // If serialization fails, the failure is reported, printed, and save returns false
                // before setBody runs, so the body is left as it was.
                byte[] bytes = serializer.serialize(this.message);
                setBody(this.transaction, flags, bytes);
            } catch (IOException exception) {
                CharlesContext.getInstance().error("Failed to serialize AMF tree: " + exception.getMessage());
                exception.printStackTrace();
                return false;
            }
        }
        return true;
    }
}
