package com.trolltech.qt.gui;

import javax.swing.JLabel;

/** Stand-in for Qt Jambi's QLabel, over a JLabel. */
public class QLabel extends QWidget {

    public QLabel() {
        this("");
    }

    public QLabel(String text) {
        super(new JLabel(text));
    }

    public void setText(String text) {
        ((JLabel) component).setText(text);
    }

    public String text() {
        return ((JLabel) component).getText();
    }
}
