/*
 * A JFileChooser subclass that adds no members and changes no behaviour.
 */
package com.valvonex.bitmapview.client;

import javax.swing.JFileChooser;

public final class FileChooser extends JFileChooser {
}
