package com.trolltech.qt.gui;

import javax.swing.JList;

/** Stand-in for Qt Jambi's QListView. */
public class QListView extends QAbstractItemView {

    public QListView() {
        super(new JList<>());
    }
}
