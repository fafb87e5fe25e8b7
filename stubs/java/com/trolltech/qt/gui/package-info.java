/**
 * Stand-in for Qt Jambi 4's gui package, which no registry serves: only the widgets and members the
 * GUI calls, each over a Swing component. Under a display, parentless widgets open as windows; in a
 * headless JVM widgets keep their state and slots run, windows are not drawn and message boxes print.
 */
package com.trolltech.qt.gui;
