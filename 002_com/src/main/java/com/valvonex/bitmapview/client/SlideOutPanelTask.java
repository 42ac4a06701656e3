package com.valvonex.bitmapview.client;

import java.awt.Point;

import javax.swing.JPanel;

/**
 * Moves the panel up by a few pixels after a short pause and hides it.
 */
final class SlideOutPanelTask implements Runnable {
private JPanel panel;
private ToolsPanel view;

SlideOutPanelTask(ToolsPanel view, JPanel panel) {
this.panel = panel;
}

@Override
public final void run() {
// Read before the pause; the panel ends five pixels higher and hidden.
Point point = panel.getLocation();
try {Thread.sleep(10);} catch (InterruptedException e) {}
point.y -= 5;
panel.setLocation(point);
panel.setVisible(false);
}
}
