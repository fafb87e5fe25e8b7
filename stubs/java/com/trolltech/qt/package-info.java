/**
 * Stand-in for Qt Jambi 4 (com.trolltech.qt), which no registry serves: only the classes and members
 * the GUI calls, each a thin wrapper over a Swing component. Signals find their slots by reflection.
 */
package com.trolltech.qt;
