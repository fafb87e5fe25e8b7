package com.trolltech.qt.gui;

import java.awt.BorderLayout;
import javax.swing.JPanel;

/** Stand-in for Qt Jambi's QStatusBar: permanent widgets on the right. */
public class QStatusBar extends QWidget {

    QStatusBar() {
        super(new JPanel(new BorderLayout()));
    }

    public void addPermanentWidget(QWidget widget) {
        component.add(widget.component, BorderLayout.EAST);
    }
}
