package com.trolltech.qt.gui;

import javax.swing.JPasswordField;

/** Stand-in for Qt Jambi's QLineEdit, over a JPasswordField that shows its text until set to Password. */
public class QLineEdit extends QWidget {

    public enum EchoMode { Password }

    public QLineEdit() {
        super(new JPasswordField());
        field().setEchoChar((char) 0);
        field().putClientProperty("JPasswordField.cutCopyAllowed", true);
    }

    private JPasswordField field() {
        return (JPasswordField) component;
    }

    public String text() {
        return new String(field().getPassword());
    }

    public void setText(String text) {
        field().setText(text);
    }

    public void setEchoMode(EchoMode mode) {
        field().setEchoChar('*');
        field().putClientProperty("JPasswordField.cutCopyAllowed", false);
    }
}
