package com.trolltech.qt.gui;

import com.trolltech.qt.core.QMimeData;

/** Stand-in for Qt Jambi's QDropEvent; no widget of the project accepts drops, so none is made. */
public class QDropEvent {

    private final QMimeData mimeData = new QMimeData();

    private QDropEvent() {
    }

    public QMimeData mimeData() {
        return mimeData;
    }
}
