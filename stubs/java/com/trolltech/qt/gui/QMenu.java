package com.trolltech.qt.gui;

import javax.swing.JMenu;

/** Stand-in for Qt Jambi's QMenu, over a JMenu; an action added again moves to the end, as in Qt. */
public class QMenu extends QWidget {

    QMenu(String title) {
        super(new JMenu(title));
    }

    public void addAction(QAction action) {
        ((JMenu) component).add(action.item);
    }
}
