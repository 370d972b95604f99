package com.xk72.charles.gui.transaction.diff;

import com.xk72.charles.gui.lib.TextComponentUtils;

import java.awt.Color;
import java.awt.GridLayout;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;

import org.incava.util.diff.Difference;

/**
 * Two texts side by side, the lines of the first that the differences delete marked red and the
 * lines of the second that they add marked green.
 */
public class DiffPanel {
    private static final Highlighter.HighlightPainter DELETED = new DefaultHighlighter.DefaultHighlightPainter(new Color(255, 200, 200));
    private static final Highlighter.HighlightPainter ADDED = new DefaultHighlighter.DefaultHighlightPainter(new Color(200, 255, 200));

    private final JTextArea source = new JTextArea();
    private final JTextArea target = new JTextArea();
    private final JPanel panel = new JPanel(new GridLayout(1, 2, 4, 0));

    /**
     * Creates an empty DiffPanel
     */
    public DiffPanel() {
        for (JTextArea area : new JTextArea[] {source, target}) {
            area.setEditable(false);
            TextComponentUtils.configure(area);
            panel.add(new JScrollPane(area));
        }
    }

    /**
     * Shows the lines of both texts and marks the given differences (of
     * org.incava.util.diff.Difference) between them
     */
    public void showDiff(String[] sourceLines, String[] targetLines, List differences) {
        show(source, sourceLines);
        show(target, targetLines);
        for (Object o : differences) {
            Difference difference = (Difference) o;
            mark(source, difference.getDeletedStart(), difference.getDeletedEnd(), DELETED);
            mark(target, difference.getAddedStart(), difference.getAddedEnd(), ADDED);
        }
    }

    private static void show(JTextArea area, String[] lines) {
        TextComponentUtils.reset(area);
        area.setText(String.join("\n", lines));
        area.setCaretPosition(0);
    }

    /**
     * Marks the lines from start to end (both included); an end of Difference.NONE marks none
     */
    private static void mark(JTextArea area, int start, int end, Highlighter.HighlightPainter painter) {
        if (end == Difference.NONE) {
            return;
        }
        try {
            area.getHighlighter().addHighlight(area.getLineStartOffset(start), area.getLineEndOffset(end), painter);
        } catch (BadLocationException e) {
            throw new IllegalArgumentException("No line " + start + " to " + end, e);
        }
    }

    /**
     * Empties both sides
     */
    public void clear() {
        TextComponentUtils.reset(source);
        TextComponentUtils.reset(target);
    }

    /**
     * Returns the component that shows both sides
     */
    public JComponent getComponent() {
        return panel;
    }
}
