package com.trolltech.qt.gui;

import javax.swing.JMenuBar;

/** Stand-in for Qt Jambi's QMenuBar, over a JMenuBar. */
public class QMenuBar extends QWidget {

    public QMenuBar() {
        super(new JMenuBar());
    }

    public QMenu addMenu(String title) {
        QMenu menu = new QMenu(title);
        component.add(menu.component);
        return menu;
    }
}
