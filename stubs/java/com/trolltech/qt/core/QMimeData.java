package com.trolltech.qt.core;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Qt Jambi's QMimeData: the URLs of a drop. */
public class QMimeData {

    private final List<QUrl> urls = new ArrayList<>();

    public boolean hasUrls() {
        return !urls.isEmpty();
    }

    public List<QUrl> urls() {
        return urls;
    }
}
