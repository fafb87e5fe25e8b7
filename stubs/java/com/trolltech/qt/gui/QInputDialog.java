package com.trolltech.qt.gui;

import java.awt.GraphicsEnvironment;
import javax.swing.JOptionPane;

/** Stand-in for Qt Jambi's QInputDialog: a modal JOptionPane; null when cancelled or headless. */
public class QInputDialog {

    public static String getText(QWidget parent, String title, String label) {
        if (GraphicsEnvironment.isHeadless()) {
            return null;
        }
        return JOptionPane.showInputDialog(parent.component, label, title, JOptionPane.QUESTION_MESSAGE);
    }
}
