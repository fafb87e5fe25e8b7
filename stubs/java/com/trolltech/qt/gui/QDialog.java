package com.trolltech.qt.gui;

/** Stand-in for Qt Jambi's QDialog. */
public class QDialog extends QWidget {

    public void accept() {
        close();
    }
}
