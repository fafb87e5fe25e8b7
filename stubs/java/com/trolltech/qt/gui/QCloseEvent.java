package com.trolltech.qt.gui;

/** Stand-in for Qt Jambi's QCloseEvent: accepted unless ignored, as in Qt. */
public class QCloseEvent {

    boolean accepted = true;

    QCloseEvent() {
    }

    public void accept() {
        accepted = true;
    }
}
