package com.trolltech.qt.gui;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/** Stand-in for Qt Jambi's QAbstractItemView, over a JList; a new model clears the selection. */
public abstract class QAbstractItemView extends QWidget {

    public enum SelectionMode { SingleSelection, MultiSelection }

    public enum EditTrigger { NoEditTriggers }

    final JList<String> list;

    QAbstractItemView(JList<String> list) {
        super(new JScrollPane(list));
        this.list = list;
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }

    public void setModel(QStringListModel model) {
        list.setModel(model.items);
    }

    /** MultiSelection: Ctrl- or Shift-click adds items. */
    public void setSelectionMode(SelectionMode mode) {
        list.setSelectionMode(mode == SelectionMode.SingleSelection ? ListSelectionModel.SINGLE_SELECTION
                : ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    }

    /** A JList never edits its items. */
    public void setEditTriggers(EditTrigger triggers) {
    }

    public QItemSelectionModel selectionModel() {
        return new QItemSelectionModel(list);
    }
}
