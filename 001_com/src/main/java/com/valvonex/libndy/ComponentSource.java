/*
 * Supplies an AWT component and lets its holder release it when done.
 */
package com.valvonex.libndy;

import java.awt.Component;

public interface ComponentSource {
    public void release();
    public Component getComponent();
}
