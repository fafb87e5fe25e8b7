package com.trolltech.qt.gui;

import java.awt.GraphicsEnvironment;
import javax.swing.JOptionPane;

/** Stand-in for Qt Jambi's QMessageBox: a modal JOptionPane; printed in a headless JVM. */
public class QMessageBox {

    public static void information(QWidget parent, String title, String text) {
        show(parent, title, text, JOptionPane.INFORMATION_MESSAGE);
    }

    public static void warning(QWidget parent, String title, String text) {
        show(parent, title, text, JOptionPane.WARNING_MESSAGE);
    }

    public static void critical(QWidget parent, String title, String text) {
        show(parent, title, text, JOptionPane.ERROR_MESSAGE);
    }

    private static void show(QWidget parent, String title, String text, int type) {
        if (GraphicsEnvironment.isHeadless()) {
            System.out.println(title + ": " + text);
        } else {
            // A null parent throws here, unlike Qt, where it gives a dialog with no parent.
            JOptionPane.showMessageDialog(parent.component, text, title, type);
        }
    }
}
