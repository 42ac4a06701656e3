/*
 * Reacts to viewer changes for the bitmap panel. A view change pushes channel, color-matching and
 * color-mask values into the panel and refreshes its view state. A source change records the new
 * tool and, for point tools, clears the panel's readouts and may move the overlay.
 */
package com.valvonex.bitmapview.client;

import java.awt.Color;
import java.io.IOException;
import java.net.URISyntaxException;

import javax.swing.SwingUtilities;

import com.valvonex.core.DoubleRect;
import com.valvonex.core.MessageException;

final class ResultStatusHandler extends ViewListener {
    
    ResultStatusHandler(BitmapViewPanel panel, AnnotationSource model) {
        super();
        owner = panel;
        this.model = model;
    }

    @Override
    public void onViewChanged(PageState changes) 
        throws MessageException, IOException, InterruptedException, URISyntaxException {
        owner.applyChannels(changes.channels, model.getChannels(), 
                changes.colorMatching, model.getColorMatchDepth());
        
        BitmapViewPanel.access$1700(owner, changes.colorMask);
        owner.updateViewState();

        if (owner.overlay.isVisible()) {
            // invokeLater defers the refresh until the current event's work on the Swing event
            // thread has finished.
            SwingUtilities.invokeLater(new VisibilityRefreshTask(this));
        }
    }

    @Override
    public void onSourceChanged(Stroke2 tool) {
        owner.selectedPoint = tool;
        if (tool.isPoint()) {
            // For a point tool, values, measures, barcodes and braille are all cleared, and the
            // values color is reset to white.
            owner.setValues(null, Color.white);
            owner.setMeasures(null);
            owner.setBarcodes(null);
            owner.setBraille(null);
            // Only a committed point moves the overlay, placing it at the min and max corners of
            // the model's current selection.
            if (tool.isCommitted()) {
                DoubleRect p = owner.model.findSelection(false);
                owner.overlay.placeFromBounds(p.min, p.max);
            }
        }
    }

    private AnnotationSource model;
    final BitmapViewPanel owner;
}
