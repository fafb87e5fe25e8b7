package com.trolltech.qt.gui;

import com.trolltech.qt.QSignalEmitter;

import javax.swing.JMenuItem;

/** Stand-in for Qt Jambi's QAction, over a JMenuItem: triggered(boolean checked). */
public class QAction extends QSignalEmitter {

    public final Signal1<Boolean> triggered = new Signal1<>();
    final JMenuItem item;

    public QAction(String text, QWidget parent) {
        item = new JMenuItem(text);
        item.addActionListener(e -> triggered.emit(false));
    }
}
