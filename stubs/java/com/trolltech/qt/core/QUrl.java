package com.trolltech.qt.core;

import java.io.File;

/** Stand-in for Qt Jambi's QUrl: the address as given, or a local file's file: URL. */
public class QUrl {

    private final String url;

    public QUrl(String url) {
        this.url = url;
    }

    public static QUrl fromLocalFile(String path) {
        return new QUrl(new File(path).getAbsoluteFile().toURI().toString());
    }

    @Override
    public String toString() {
        return url;
    }
}
