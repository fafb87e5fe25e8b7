package com.trolltech.qt.gui;

/** Stand-in for Qt Jambi's QGridLayout. */
public class QGridLayout extends QLayout {

    public void addWidget(QWidget widget, int row, int column) {
        add(widget, row, column, 1, 1);
    }

    /**
     * A span of -1 reaches the grid's edge in Qt, but here it becomes GridBagConstraints.RELATIVE.
     */
    public void addWidget(QWidget widget, int row, int column, int rowSpan, int columnSpan) {
        add(widget, row, column, rowSpan, columnSpan);
    }

    public void addLayout(QLayout layout, int row, int column) {
        add(layout.panel, row, column, 1, 1);
    }
}
