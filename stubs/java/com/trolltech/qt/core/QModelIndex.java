package com.trolltech.qt.core;

/** Stand-in for Qt Jambi's QModelIndex: one item of a list model. */
public class QModelIndex {

    private final Object data;

    public QModelIndex(Object data) {
        this.data = data;
    }

    public Object data() {
        return data;
    }
}
