package com.trolltech.qt.gui;

import java.awt.GraphicsEnvironment;
import java.io.File;
import javax.swing.JFileChooser;

/** Stand-in for Qt Jambi's QFileDialog: a modal JFileChooser; "" when cancelled or headless. */
public class QFileDialog {

    public static String getOpenFileName(QWidget parent) {
        return choose(parent, JFileChooser.FILES_ONLY);
    }

    public static String getExistingDirectory() {
        return choose(null, JFileChooser.DIRECTORIES_ONLY);
    }

    private static String choose(QWidget parent, int mode) {
        if (GraphicsEnvironment.isHeadless()) {
            return "";
        }
        JFileChooser chooser = new JFileChooser(new File("").getAbsoluteFile());
        chooser.setFileSelectionMode(mode);
        int answer = chooser.showOpenDialog(parent == null ? null : parent.component);
        // Qt gives '/' separators on every platform, while getPath gives the platform's own, such
        // as '\' on Windows.
        return answer == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile().getPath() : "";
    }
}
