package com.trolltech.qt.gui;

import com.trolltech.qt.QSignalEmitter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;

/** Stand-in for Qt Jambi's QWidget over a Swing component; shown without a parent, it is a window. */
public class QWidget extends QSignalEmitter {

    final JComponent component;
    private JFrame frame;
    private String title;
    private Dimension size;

    public QWidget() {
        this(new JPanel(new BorderLayout()));
    }

    QWidget(JComponent component) {
        this.component = component;
    }

    public void setWindowTitle(String title) {
        this.title = title;
        if (frame != null) {
            frame.setTitle(title);
        }
    }

    public void resize(int width, int height) {
        size = new Dimension(width, height);
        if (frame != null) {
            frame.setSize(size);
        }
    }

    public void setLayout(QLayout layout) {
        component.removeAll();
        component.add(layout.panel);
        component.revalidate();
    }

    /**
     * Swing disables only this component, not its children, unlike Qt, where disabling a widget
     * disables every child too.
     */
    public void setEnabled(boolean enabled) {
        component.setEnabled(enabled);
    }

    public void setDisabled(boolean disabled) {
        component.setEnabled(!disabled);
    }

    public void show() {
        setVisible(true);
    }

    public void hide() {
        setVisible(false);
    }

    /**
     * A new widget counts as shown here, since Swing components start visible; in Qt a window not
     * yet shown is hidden.
     */
    public boolean isHidden() {
        return !component.isVisible();
    }

    private boolean isWindow() {
        return frame != null || component.getParent() == null;
    }

    private void setVisible(boolean visible) {
        if (!isWindow()) {
            component.setVisible(visible);
            return;
        }
        QApplication.setShown(this, visible);
        if (GraphicsEnvironment.isHeadless()) {
            return;
        }
        if (frame == null) {
            frame = new JFrame(title != null ? title : QApplication.name);
            frame.add(component);
            frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
            frame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    close();
                }
            });
            if (size != null) {
                frame.setSize(size);
            } else {
                frame.pack();
            }
        }
        frame.setVisible(visible);
    }

    /** Calls closeEvent; when accepted, hides the widget (a window is closed). */
    public boolean close() {
        QCloseEvent e = new QCloseEvent();
        closeEvent(e);
        if (!e.accepted) {
            return false;
        }
        boolean window = isWindow();
        hide();
        if (frame != null) {
            frame.dispose();
        }
        if (window) {
            QApplication.windowClosed();
        }
        return true;
    }

    protected void closeEvent(QCloseEvent e) {
    }
}
