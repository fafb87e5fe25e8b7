package com.trolltech.qt.gui;

import com.trolltech.qt.core.QModelIndex;

import java.util.ArrayList;
import java.util.List;
import javax.swing.JList;

/** Stand-in for Qt Jambi's QItemSelectionModel: the selected items of a view. */
public class QItemSelectionModel {

    private final JList<String> list;

    /**
     * Wraps the JList, whereas Qt's constructor takes a model.
     */
    QItemSelectionModel(JList<String> list) {
        this.list = list;
    }

    public List<QModelIndex> selectedIndexes() {
        List<QModelIndex> indexes = new ArrayList<>();
        for (String item : list.getSelectedValuesList()) {
            indexes.add(new QModelIndex(item));
        }
        return indexes;
    }
}
