package com.xk72.charles.gui.transaction.diff.viewers;

import com.xk72.charles.gui.transaction.diff.DiffPanel;
import com.xk72.charles.gui.transaction.viewers.common.AbstractViewer;
import com.xk72.charles.lib.BodyUtils;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.HTTPMessage;

import java.awt.event.MouseListener;
import java.util.List;

import javax.swing.JComponent;

import org.incava.util.diff.Diff;

/**
 * A viewer that displays the difference between two messages bodies.
 */
public final class TextDiffViewer extends AbstractViewer {
    /**
     * The underlying DiffPanel
     */
    private DiffPanel diffPanel = new DiffPanel();

    /**
     * Returns true if there is a body to compare.
     *
     * @see #getBody(Transaction, int)
     */
    public final boolean hasContent(Transaction transaction, int index) {
        // Only the given transaction is checked, not its partner under "Transaction.Diff".
        if (getBody(transaction, index) != null) {
            return true;
        }
        return false;
    }

    /**
     * Returns the name of this view
     */
    public final String getName() {
        return "Text";
    }

    /**
     * Recomputes the diff and updates the display
     */
    public final void updateDiff(Transaction transaction, int index) {
        // The other side comes from this transaction's "Transaction.Diff" property. The same index
        // selects the message on both sides.
        Transaction transactionB = (Transaction) transaction.getProperty("Transaction.Diff");

        HTTPMessage messageA = getMessage(transaction, index);
        byte[] bodyA = getBody(transaction, index);

        HTTPMessage messageB = getMessage(transactionB, index);
        byte[] bodyB = getBody(transactionB, index);

        String sourceText = null;
        if (bodyA != null) {
            sourceText = BodyUtils.decodeBody(messageA, bodyA);
        } else {
            // A missing body compares as empty text, so a body on one side only still yields a
            // diff.
            sourceText = "";
        }

        String targetText = null;
        if (bodyB != null) {
            targetText = BodyUtils.decodeBody(messageB, bodyB);
        } else {
            targetText = "";
        }

        // Lines are split on "\n" only, so a "\r" before it stays on the line. String.split drops
        // trailing empty lines.
        String[] s = sourceText.split("\n");
        String[] t = targetText.split("\n");

        // The change list is handed to DiffPanel together with the same two line arrays.
        List changeList = new Diff(s, t).diff();
        diffPanel.showDiff(s, t, changeList);
    }

    /**
     * @see DiffPanel#getComponent()
     */
    public final void addMouseListener(MouseListener ml) {
        diffPanel.getComponent().addMouseListener(ml);
    }

    /**
     * Clears display
     */
    public final void clear() {
        diffPanel.clear();
    }

    /**
     * Returns the Component to display
     */
    public final JComponent getComponent() {
        return diffPanel.getComponent();
    }
}
