package com.trolltech.qt.gui;

import com.trolltech.qt.core.QUrl;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;

/** Stand-in for Qt Jambi's QDesktopServices: opens a local file with the desktop's program (xdg-open). */
public class QDesktopServices {

    public static boolean openUrl(QUrl url) {
        // Qt opens web addresses in a browser; here any non-file: address becomes a path.
        File file = url.toString().startsWith("file:") ? new File(URI.create(url.toString())) : new File(url.toString());
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                Desktop.getDesktop().open(file);
            } else {
                new ProcessBuilder("xdg-open", file.getPath()).inheritIO().start();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
