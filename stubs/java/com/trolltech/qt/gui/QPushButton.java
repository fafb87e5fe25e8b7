package com.trolltech.qt.gui;

import javax.swing.JButton;

/** Stand-in for Qt Jambi's QPushButton, over a JButton. */
public class QPushButton extends QAbstractButton {

    public QPushButton(String text) {
        super(new JButton(text));
    }
}
