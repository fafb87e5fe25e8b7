package com.trolltech.qt.core;

import java.io.File;

/**
 * Stand-in for Qt Jambi's QFile (Qt Jambi is served by no registry): the members the project
 * calls, doing real file work.
 */
public class QFile {

    private final File file;

    public QFile(String name) {
        file = new File(name);
    }

    public long size() {
        return file.length();
    }

    public static boolean remove(String name) {
        return new File(name).delete();
    }
}
