/*
 * Declares the empty class DownloadInstance, which has no fields or methods.
 */
package mx.talviren.tamps.integracion.gui;

public class DownloadInstance
{
}
