package com.trolltech.qt.gui;

import java.awt.BorderLayout;
import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/** Stand-in for Qt Jambi's QGroupBox: a panel with a titled border. */
public class QGroupBox extends QWidget {

    public QGroupBox(String title) {
        super(new JPanel(new BorderLayout()));
        component.setBorder(BorderFactory.createTitledBorder(title));
    }

    public void setTitle(String title) {
        ((TitledBorder) component.getBorder()).setTitle(title);
        component.repaint();
    }
}
