package com.trolltech.qt.gui;

import java.awt.BorderLayout;

/** Stand-in for Qt Jambi's QMainWindow: menu bar on top, central widget, status bar below. */
public class QMainWindow extends QWidget {

    private QStatusBar statusBar;

    public void setCentralWidget(QWidget widget) {
        component.add(widget.component, BorderLayout.CENTER);
    }

    public void setMenuBar(QMenuBar menuBar) {
        component.add(menuBar.component, BorderLayout.NORTH);
    }

    public QStatusBar statusBar() {
        if (statusBar == null) {
            statusBar = new QStatusBar();
            component.add(statusBar.component, BorderLayout.SOUTH);
        }
        return statusBar;
    }
}
