package com.trolltech.qt.gui;

import javax.swing.JLabel;

/** Stand-in for Qt Jambi's QFormLayout: rows of label and field. */
public class QFormLayout extends QLayout {

    public void addRow(QWidget label, QWidget field) {
        int row = rows;
        add(label, row, 0, 1, 1);
        add(field, row, 1, 1, 1);
    }

    public void addRow(String label, QWidget field) {
        int row = rows;
        add(new JLabel(label), row, 0, 1, 1);
        add(field, row, 1, 1, 1);
    }
}
