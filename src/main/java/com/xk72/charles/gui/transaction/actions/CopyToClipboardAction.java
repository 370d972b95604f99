package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.CharlesContext;

import java.awt.Toolkit;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;

/**
 * An action that puts what getBody provides on the system clipboard.
 */
public abstract class CopyToClipboardAction extends AbstractAction {
    /**
     * Creates an action of the given name
     */
    public CopyToClipboardAction(String name) {
        super(name);
    }

    /**
     * Provides what is copied, or null for nothing
     */
    protected abstract Transferable getBody() throws IOException;

    /**
     * Copies the body to the clipboard
     */
    public void actionPerformed(ActionEvent e) {
        try {
            Transferable body = getBody();
            if (body != null) {
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(body, null);
            }
        } catch (IOException ex) {
            CharlesContext.getInstance().error("Failed to copy: " + ex.getMessage());
        }
    }
}
