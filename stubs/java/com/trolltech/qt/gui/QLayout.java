package com.trolltech.qt.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/** Stand-in for Qt Jambi's QLayout: a panel with a grid; addWidget adds a whole row. */
public abstract class QLayout {

    final JPanel panel = new JPanel(new GridBagLayout());
    // Radio buttons under one layout share a parent, which makes them exclusive in Qt.
    private final ButtonGroup radios = new ButtonGroup();
    int rows;

    public void addWidget(QWidget widget) {
        add(widget, rows, 0, 1, GridBagConstraints.REMAINDER);
    }

    void add(QWidget widget, int row, int column, int rowSpan, int columnSpan) {
        if (widget instanceof QRadioButton) {
            radios.add((AbstractButton) widget.component);
        }
        add(widget.component, row, column, rowSpan, columnSpan);
    }

    void add(JComponent c, int row, int column, int rowSpan, int columnSpan) {
        // Lists and filled panels take the spare height; the other widgets keep theirs.
        boolean tall = c instanceof JScrollPane || c instanceof JPanel && c.getComponentCount() > 0;
        panel.add(c, new GridBagConstraints(column, row, columnSpan, rowSpan, c instanceof JLabel ? 0 : 1,
                tall ? 1 : 0, GridBagConstraints.WEST, tall ? GridBagConstraints.BOTH : GridBagConstraints.HORIZONTAL,
                new Insets(2, 4, 2, 4), 0, 0));
        rows = Math.max(rows, row + rowSpan);
        panel.revalidate();
    }
}
