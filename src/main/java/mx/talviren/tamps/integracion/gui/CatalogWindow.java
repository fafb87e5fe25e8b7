/*
 * An empty widget class with no members of its own.
 */
package mx.talviren.tamps.integracion.gui;

import com.trolltech.qt.gui.QWidget;

public class CatalogWindow extends QWidget{
}
