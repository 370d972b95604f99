package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.lib.ExtendedJOptionPane;
import com.xk72.charles.gui.settings.SettingsPanel;
import com.xk72.charles.repeat.Repeater;

import java.awt.Dimension;

import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * The Advanced Repeat settings panel
 */
class AdvancedRepeatAction$MySettingsPanel extends SettingsPanel {
    /**
     * The AdvancedRepeatAction whose nodes are repeated
     */
    final AdvancedRepeatAction repeatAction;

    private JTextField iterations = new JTextField();
    private JTextField concurrency = new JTextField();
    private JCheckBox newSession = new JCheckBox("Show results in new Session");

    /**
     * Creates the settings panel for the given action
     */
    public AdvancedRepeatAction$MySettingsPanel(AdvancedRepeatAction repeatAction) {
        super("Advanced Repeat");
        this.repeatAction = repeatAction;

        // Fields start from the static values on AdvancedRepeatAction, so each new panel shows the
        // last saved settings.
        iterations.setText(AdvancedRepeatAction.iterationCount + "");
        concurrency.setText(AdvancedRepeatAction.concurrencyLevel + "");
        newSession.setSelected(AdvancedRepeatAction.newSessionEnabled);

        setLayout(new MigLayout("wrap,fill", "[][fill,grow]"));
        add(new JLabel("Repeat " + repeatAction.nodes.length + " requests:"), "span");
        add(new JLabel("Iterations:"), "label");
        add(iterations);
        add(new JLabel("Concurrency: "), "label");
        add(concurrency);
        add(newSession, "span");
    }

    /**
     * Keeps the preferred width at 300 pixels or more
     */
    public Dimension getPreferredSize() {
        Dimension size = super.getPreferredSize();
        if (size.width < 300) {
            size.width = 300;
        }
        return size;
    }

    /**
     * Saves the settings and starts the repeat
     */
    @Override
    public boolean save() {
        try {
            int iterations, concurrency;

            String str = this.iterations.getText();
            if (str == null) {
                return false;
            }
            iterations = Integer.parseInt(str);

            str = this.concurrency.getText();
            if (str == null) {
                return false;
            }
            concurrency = Integer.parseInt(str);

            // Zero or negative counts make save() return false with no dialog. Nothing is stored
            // unless both numbers pass this check.
            if ((iterations <= 0) || (concurrency <= 0)) {
                return false;
            }

            // save settings
            AdvancedRepeatAction.iterationCount = iterations;
            AdvancedRepeatAction.concurrencyLevel = concurrency;
            AdvancedRepeatAction.newSessionEnabled = newSession.isSelected();

            // start the repeat
            Repeater r = new Repeater(repeatAction.nodes);
            r.setIterations(iterations);
            r.setConcurrency(concurrency);

            // When this is unchecked, no session is set on the Repeater here.
            if (newSession.isSelected()) {
                CharlesContext context = CharlesContext.getInstance();
                r.setSession(context.getFileManager().createSession());
            }

            r.start();

            return true;
        } catch (NumberFormatException e) {
            ExtendedJOptionPane.showMessageDialog(this, "Invalid input: " + e.getMessage(), (String) repeatAction.getValue(Action.NAME), JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }
}
