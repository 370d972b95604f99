package com.xk72.charles.gui.transaction.editors;

import com.xk72.charles.gui.transaction.editors.amf.AmfBodyEditor;
import com.xk72.charles.gui.transaction.viewers.common.AbstractBodyViewer;
import com.xk72.charles.gui.transaction.viewers.gen.XmlTextViewer;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.repeat.RepeatSession;
import com.xk72.proxy.http.HttpFields;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

/**
 * A window that edits a transaction (a copy of a recorded one) in Request and Response tabs of the
 * editors that apply. An editor writes its edits into the transaction when its tab is left, and
 * the shown editors on Save or Execute; a tab is shown from the transaction as it is then, so no
 * editor writes back text older than another's edits. Save adds the transaction to the session;
 * Execute sends its request, the result recorded as a new transaction. An editor that can't save
 * reports why, and nothing is added or sent.
 */
public class EditFrame extends JFrame {
    /**
     * The transaction edited
     */
    private final Transaction transaction;
    /**
     * The editor shown for the request and for the response
     */
    private final AbstractBodyViewer[] shown = new AbstractBodyViewer[2];

    /**
     * Creates the window; Save adds the transaction to the given session
     */
    public EditFrame(final Transaction transaction, final Session session) {
        super("Edit " + transaction);
        this.transaction = transaction;

        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, createTabs("Request", 1), createTabs("Response", 2));
        split.setResizeWeight(0.5);
        getContentPane().add(split, BorderLayout.CENTER);

        JButton save = new JButton("Save");
        save.addActionListener(e -> {
            if (save(shown, transaction)) {
                session.addTransaction(transaction);
                dispose();
            }
        });
        JButton execute = new JButton("Execute");
        execute.addActionListener(e -> {
            if (save(shown, transaction)) {
                new RepeatSession(transaction).send(transaction, true);
                dispose();
            }
        });
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(save);
        buttons.add(execute);
        buttons.add(cancel);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setSize(900, 750);
        setLocationRelativeTo(null);
    }

    /**
     * The editors, in the order of their tabs, of the request (type 1) or the response (type 2)
     */
    public static AbstractBodyViewer[] createEditors(int type) {
        if (type == 1) {
            return new AbstractBodyViewer[] {new URLEditor(), new HeadersEditor(), new QueryStringEditor(), new FormBodyEditor(), new TextBodyEditor(),
                    new HtmlBodyEditor(), new XmlTextViewer(), new AmfBodyEditor(), new RawEditor()};
        }
        return new AbstractBodyViewer[] {new HeadersEditor(), new FormBodyEditor(), new TextBodyEditor(), new HtmlBodyEditor(), new XmlTextViewer(),
                new AmfBodyEditor(), new RawEditor()};
    }

    private JTabbedPane createTabs(String title, final int type) {
        final JTabbedPane tabs = new JTabbedPane();
        tabs.setBorder(BorderFactory.createTitledBorder(title));
        final List editors = new ArrayList();
        for (AbstractBodyViewer editor : createEditors(type)) {
            if (editor.hasContent(transaction, type)) {
                editors.add(editor);
                tabs.addTab(editor.getName(), editor.getComponent());
            }
        }
        tabs.addChangeListener(e -> show(tabs, editors, type));
        show(tabs, editors, type);
        return tabs;
    }

    /**
     * Saves the editor whose tab is left, then shows the selected one. When the left editor can't
     * save, its tab is selected again.
     */
    private void show(JTabbedPane tabs, List editors, int type) {
        AbstractBodyViewer left = shown[type - 1];
        AbstractBodyViewer next = tabs.getSelectedIndex() != -1 ? (AbstractBodyViewer) editors.get(tabs.getSelectedIndex()) : null;
        if (next == left) {
            return;
        }
        if (left != null && !left.save()) {
            tabs.setSelectedIndex(editors.indexOf(left));
            return;
        }
        shown[type - 1] = next;
        makeRequestLine(transaction);
        if (next != null) {
            next.display(transaction, type);
        }
    }

    /**
     * Makes the request line that Headers and Raw show, and Save keeps, from the URL's parts, as it
     * is sent
     */
    private static void makeRequestLine(Transaction transaction) {
        if (transaction.getRequestHeader() instanceof HttpFields) {
            ((HttpFields) transaction.getRequestHeader()).setFirstLine(transaction.getMethod() + " " + transaction.getFile() + " " + transaction.getProtocolVersion());
        }
    }

    /**
     * Saves the editors into the transaction and makes its request line; false when one can't save
     */
    static boolean save(AbstractBodyViewer[] editors, Transaction transaction) {
        for (AbstractBodyViewer editor : editors) {
            if (editor != null && !editor.save()) {
                return false;
            }
        }
        makeRequestLine(transaction);
        return true;
    }
}
