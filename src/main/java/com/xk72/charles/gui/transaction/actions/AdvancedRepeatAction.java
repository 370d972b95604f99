package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.model.Transaction;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Repeats the selected transactions many times, with the iterations and concurrency that its
 * settings panel asks for.
 */
public class AdvancedRepeatAction extends AbstractAction {
    /**
     * The last saved settings, offered again by the next panel
     */
    static int iterationCount = 1;
    static int concurrencyLevel = 1;
    static boolean newSessionEnabled = false;

    /**
     * The transactions to repeat
     */
    final Transaction[] nodes;

    /**
     * Creates the action for the given transactions
     */
    public AdvancedRepeatAction(Transaction[] nodes) {
        super("Advanced Repeat...");
        this.nodes = nodes;
    }

    /**
     * Shows the settings panel in a dialog, whose OK starts the repeat
     */
    public void actionPerformed(ActionEvent e) {
        new AdvancedRepeatAction$MySettingsPanel(this).showDialog();
    }
}
