package com.trolltech.qt.gui;

import javax.swing.JCheckBox;

/** Stand-in for Qt Jambi's QCheckBox, over a JCheckBox. */
public class QCheckBox extends QAbstractButton {

    public QCheckBox(String text) {
        super(new JCheckBox(text));
    }
}
