package com.trolltech.qt;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for Qt Jambi's QSignalEmitter: signals connected to slots found by reflection. */
public class QSignalEmitter {

    private final List<Signal1<?>> signals = new CopyOnWriteArrayList<>();

    /** Removes every connection of every signal of this object. */
    public void disconnect() {
        for (Signal1<?> s : signals) {
            s.connections.clear();
        }
    }

    /** A signal with one argument; a slot may take it or nothing. */
    public class Signal1<A> {

        private final List<Object[]> connections = new CopyOnWriteArrayList<>();
        // The thread that made the signal (the GUI thread): emits from any other run on the Swing thread.
        private final Thread home = Thread.currentThread();

        public Signal1() {
            this(QSignalEmitter.this);
        }

        public Signal1(QSignalEmitter sender) {
            sender.signals.add(this);
        }

        /** slot is "name(type,...)", e.g. "closeTab(int)"; connecting twice calls it twice. */
        public void connect(Object receiver, String slot) {
            String name = slot.substring(0, slot.indexOf('(')).trim();
            String params = slot.substring(slot.indexOf('(') + 1, slot.lastIndexOf(')')).trim();
            String[] types = params.isEmpty() ? new String[0] : params.split("\\s*,\\s*");
            for (Class<?> k = receiver.getClass(); k != null; k = k.getSuperclass()) {
                for (Method m : k.getDeclaredMethods()) {
                    List<String> names = new ArrayList<>();
                    for (Class<?> p : m.getParameterTypes()) {
                        names.add(p.getSimpleName());
                    }
                    if (m.getName().equals(name) && names.equals(Arrays.asList(types))) {
                        m.setAccessible(true);
                        connections.add(new Object[] {receiver, m});
                        return;
                    }
                }
            }
            throw new RuntimeException("No such slot: " + receiver.getClass().getName() + "." + slot);
        }

        public void emit(A arg) {
            for (Object[] c : connections) {
                Runnable call = () -> {
                    // A connection removed during this emission is not called.
                    if (connections.contains(c)) {
                        invoke(c, arg);
                    }
                };
                if (Thread.currentThread() == home || EventQueue.isDispatchThread()) {
                    call.run();
                } else {
                    EventQueue.invokeLater(call);
                }
            }
        }

        private void invoke(Object[] c, A arg) {
            Method m = (Method) c[1];
            try {
                // A slot with fewer parameters gets the first arguments.
                m.invoke(c[0], Arrays.copyOf(new Object[] {arg}, m.getParameterCount()));
            } catch (InvocationTargetException e) {
                e.getCause().printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }
}
