package com.trolltech.qt.gui;

import java.awt.event.ItemEvent;
import javax.swing.JComboBox;

/** Stand-in for Qt Jambi's QComboBox, over a JComboBox. */
public class QComboBox extends QWidget {

    public final Signal1<String> currentStringChanged = new Signal1<>();

    public QComboBox() {
        super(new JComboBox<String>());
        combo().addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                currentStringChanged.emit((String) e.getItem());
            }
        });
    }

    @SuppressWarnings("unchecked")
    private JComboBox<String> combo() {
        return (JComboBox<String>) component;
    }

    public void addItem(String text) {
        combo().addItem(text);
    }
}
