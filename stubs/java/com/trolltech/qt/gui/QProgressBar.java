package com.trolltech.qt.gui;

import javax.swing.JProgressBar;

/** Stand-in for Qt Jambi's QProgressBar (0 to 100), over a JProgressBar. */
public class QProgressBar extends QWidget {

    public QProgressBar() {
        super(new JProgressBar());
        ((JProgressBar) component).setStringPainted(true);
    }

    public void setValue(int value) {
        ((JProgressBar) component).setValue(value);
    }

    public int value() {
        return ((JProgressBar) component).getValue();
    }
}
