package com.trolltech.qt.core;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Stand-in for Qt Jambi's QDir: lists a folder as Qt does. */
public class QDir {

    public enum Filter { Files }

    private final File dir;
    private Filter filter;

    public QDir(String path) {
        dir = new File(path);
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    /** Names sorted ignoring case, hidden ones left out; "." and ".." unless filtered to Files. */
    public List<String> entryList() {
        List<String> names = new ArrayList<>();
        String[] all = dir.list();
        if (all == null) {
            return names;
        }
        if (filter != Filter.Files) {
            names.add(".");
            names.add("..");
        }
        for (String name : all) {
            if (!name.startsWith(".") && (filter != Filter.Files || new File(dir, name).isFile())) {
                names.add(name);
            }
        }
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }
}
