package com.xk72.charles.gui.transaction.diff;

import com.xk72.charles.gui.transaction.diff.viewers.HeadersDiffViewer;
import com.xk72.charles.gui.transaction.diff.viewers.TextDiffViewer;
import com.xk72.charles.model.Transaction;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

/**
 * A window that compares two transactions: the Headers and Text diff views of the requests and of
 * the responses.
 */
public class CompareFrame extends JFrame {
    /**
     * Creates the window; the other transaction is kept in the first's property "Transaction.Diff",
     * where the diff viewers read it
     */
    public CompareFrame(Transaction transaction, Transaction other) {
        super("Compare " + transaction + " with " + other);
        transaction.setProperty("Transaction.Diff", other);
        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, createTabs("Request", transaction, 1), createTabs("Response", transaction, 2));
        split.setResizeWeight(0.5);
        getContentPane().add(split);
        setSize(1000, 750);
        setLocationRelativeTo(null);
    }

    private static JTabbedPane createTabs(String title, Transaction transaction, int type) {
        JTabbedPane tabs = new JTabbedPane();
        tabs.setBorder(BorderFactory.createTitledBorder(title));
        HeadersDiffViewer headers = new HeadersDiffViewer();
        headers.updateDiff(transaction, type);
        tabs.addTab(headers.getName(), headers.getComponent());
        TextDiffViewer text = new TextDiffViewer();
        if (text.hasContent(transaction, type)) {
            text.updateDiff(transaction, type);
            tabs.addTab(text.getName(), text.getComponent());
        }
        return tabs;
    }
}
