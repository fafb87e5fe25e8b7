package com.trolltech.qt.core;

/** Stand-in for Qt Jambi's QUrl: the address as given. */
public class QUrl {

    private final String url;

    public QUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return url;
    }
}
