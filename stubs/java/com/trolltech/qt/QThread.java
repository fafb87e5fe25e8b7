package com.trolltech.qt;

/** Stand-in for Qt Jambi's QThread, which is a java.lang.Thread. */
public class QThread extends Thread {

    public QThread(Runnable runnable) {
        super(runnable);
    }
}
