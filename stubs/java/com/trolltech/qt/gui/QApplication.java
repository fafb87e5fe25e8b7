package com.trolltech.qt.gui;

import java.awt.Window;
import java.util.HashSet;
import java.util.Set;

/** Stand-in for Qt Jambi's QApplication: execStatic returns when the last window has closed. */
public class QApplication {

    static String name = "";
    private static final Set<QWidget> windows = new HashSet<>();
    private static boolean quit;

    /** Swing needs no set-up before the first widget. */
    public static void initialize(String[] args) {
    }

    public static void setApplicationName(String applicationName) {
        name = applicationName;
    }

    /**
     * Unlike Qt's exec, no event loop runs here: it only waits until windowClosed finds no shown
     * window, while Swing runs the events.
     */
    public static synchronized int execStatic() {
        quit = false;
        while (!quit) {
            try {
                QApplication.class.wait();
            } catch (InterruptedException e) {
                return 1;
            }
        }
        return 0;
    }

    public static void shutdown() {
        for (Window w : Window.getWindows()) {
            w.dispose();
        }
    }

    static synchronized void setShown(QWidget window, boolean shown) {
        if (shown) {
            windows.add(window);
        } else {
            windows.remove(window);
        }
    }

    static synchronized void windowClosed() {
        if (windows.isEmpty()) {
            quit = true;
            QApplication.class.notifyAll();
        }
    }
}
