package com.trolltech.qt.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/** Stand-in for Qt Jambi's QTabWidget, over a JTabbedPane; a tab's x button asks to close it. */
public class QTabWidget extends QWidget {

    public final Signal1<Integer> tabCloseRequested = new Signal1<>();
    private final JTabbedPane tabs;
    private boolean closable;
    private boolean movable;

    public QTabWidget() {
        super(new JTabbedPane());
        tabs = (JTabbedPane) component;
        tabs.addMouseListener(new MouseAdapter() {
            private int from = -1;

            @Override
            public void mousePressed(MouseEvent e) {
                from = tabs.indexAtLocation(e.getX(), e.getY());
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                int to = tabs.indexAtLocation(e.getX(), e.getY());
                if (movable && from >= 0 && to >= 0 && to != from) {
                    Component page = tabs.getComponentAt(from);
                    Component tab = tabs.getTabComponentAt(from);
                    String title = tabs.getTitleAt(from);
                    tabs.remove(from);
                    tabs.insertTab(title, null, page, null, to);
                    tabs.setTabComponentAt(to, tab);
                    tabs.setSelectedIndex(to);
                }
            }
        });
    }

    /** The tabs fill the widget: the layout set here has nothing to place. */
    @Override
    public void setLayout(QLayout layout) {
    }

    public void setTabsClosable(boolean closable) {
        this.closable = closable;
    }

    public void setMovable(boolean movable) {
        this.movable = movable;
    }

    /** Returns the new tab's index, as in Qt. */
    public int addTab(QWidget page, String label) {
        // the page lies in a holder of its own, so that a closed page stays hidden in its tab, as in Qt
        JPanel holder = new JPanel(new BorderLayout());
        holder.add(page.component);
        holder.putClientProperty(QWidget.class, page);
        tabs.addTab(label, holder);
        if (closable) {
            JPanel tab = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
            JButton close = new JButton("x");
            close.setMargin(new Insets(0, 3, 0, 3));
            close.addActionListener(e -> tabCloseRequested.emit(tabs.indexOfTabComponent(tab)));
            tab.setOpaque(false);
            tab.add(new JLabel(label));
            tab.add(close);
            tabs.setTabComponentAt(tabs.getTabCount() - 1, tab);
        }
        return tabs.getTabCount() - 1;
    }

    /** The page of the tab at index, or null when there is none, as in Qt. */
    public QWidget widget(int index) {
        return index >= 0 && index < tabs.getTabCount()
                ? (QWidget) ((JPanel) tabs.getComponentAt(index)).getClientProperty(QWidget.class) : null;
    }

    public void removeTab(int index) {
        tabs.removeTabAt(index);
    }

    public void setCurrentIndex(int index) {
        tabs.setSelectedIndex(index);
    }
}
