package com.trolltech.qt.gui;

/** Stand-in for Qt Jambi's QVBoxLayout: one widget a row. */
public class QVBoxLayout extends QLayout {
}
