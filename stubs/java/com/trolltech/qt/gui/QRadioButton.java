package com.trolltech.qt.gui;

import javax.swing.JRadioButton;

/** Stand-in for Qt Jambi's QRadioButton, over a JRadioButton. */
public class QRadioButton extends QAbstractButton {

    public QRadioButton(String text) {
        super(new JRadioButton(text));
    }
}
