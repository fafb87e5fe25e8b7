package com.trolltech.qt.gui;

import javax.swing.AbstractButton;

/** Stand-in for Qt Jambi's QAbstractButton: clicked(boolean checked). */
public abstract class QAbstractButton extends QWidget {

    public final Signal1<Boolean> clicked = new Signal1<>();

    /**
     * Takes the Swing button to wrap, whereas Qt's constructor takes a parent widget.
     */
    QAbstractButton(AbstractButton button) {
        super(button);
        button.addActionListener(e -> clicked.emit(button.isSelected()));
    }

    public boolean isChecked() {
        return ((AbstractButton) component).isSelected();
    }

    public void setChecked(boolean checked) {
        ((AbstractButton) component).setSelected(checked);
    }
}
