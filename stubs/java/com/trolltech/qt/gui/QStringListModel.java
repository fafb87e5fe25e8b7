package com.trolltech.qt.gui;

import java.util.List;
import javax.swing.DefaultListModel;

/** Stand-in for Qt Jambi's QStringListModel; setting the list resets it, clearing the views' selection. */
public class QStringListModel {

    final DefaultListModel<String> items = new DefaultListModel<>();

    public void setStringList(List<String> list) {
        items.clear();
        items.addAll(list);
    }
}
