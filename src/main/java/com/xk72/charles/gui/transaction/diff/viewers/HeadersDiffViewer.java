package com.xk72.charles.gui.transaction.diff.viewers;

import com.xk72.charles.gui.transaction.diff.DiffPanel;
import com.xk72.charles.gui.transaction.viewers.common.AbstractViewer;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.HTTPMessage;

import java.awt.event.MouseListener;
import java.util.List;

import javax.swing.JComponent;

import org.incava.util.diff.Diff;

/**
 * A viewer that display the difference between two messages headers.
 */
public final class HeadersDiffViewer extends AbstractViewer {
    /**
     * The underlying DiffPanel
     */
    private DiffPanel diffPanel = new DiffPanel();

    /**
     * Always true
     */
    public final boolean hasContent(Transaction transaction, int index) {
        return true;
    }

    /**
     * Returns the name of this view
     */
    public final String getName() {
        return "Headers";
    }

    /**
     * Always returns 4
     */
    public final int getViewType() {
        return 4;
    }

    /**
     * Recomputes the diff and updates the display
     */
    public final void updateDiff(Transaction transaction, int index) {
        // The other side is the transaction stored under "Transaction.Diff". The same index picks
        // request or response on both sides.
        Transaction transactionB = (Transaction) transaction.getProperty("Transaction.Diff");

        HTTPMessage messageA = getMessage(transaction, index);
        HTTPMessage messageB = getMessage(transactionB, index);

        String sourceText = null;
        if (messageA != null) {
            // The header block is compared as HTTPMessage.toString() text, one line per entry
            // after the split.
            sourceText = messageA.toString();
        } else {
            // A missing header compares as empty text, so one header alone still yields a diff.
            sourceText = "";
        }

        String targetText = null;
        if (messageB != null) {
            targetText = messageB.toString();
        } else {
            targetText = "";
        }

        // Lines are split on "\n" only, so any "\r" before it stays on the line. Trailing empty
        // lines are dropped by String.split.
        String[] s = sourceText.split("\n");
        String[] t = targetText.split("\n");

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
