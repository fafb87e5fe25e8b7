package mx.talviren.tamps.integracion.gui;

import com.trolltech.qt.gui.QApplication;

import org.json.JSONException;

/**
 * The Run class implements the main method that creates the C-APP Client GUI.
 *
 */
public class Run {
    public static void main(String... args) throws JSONException {
        // Must run before any widget is created. execStatic blocks until the event loop ends, and
        // only then is shutdown called.
        QApplication.initialize(args);
        QApplication.setApplicationName("C-APP Dashboard Client");
        LogDialog dial = new LogDialog();
        dial.show();
        QApplication.execStatic();
        QApplication.shutdown();
    }
}
