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
        owner.showImage(changes.bounds, model.getPage(), 
                changes.image, model.zoom);
        
        owner.updateLayers(changes.layers);
        owner.refreshView();

        if (owner.navigator.isVisible()) {
            SwingUtilities.invokeLater(new VisibilityRefreshTask(this));
        }
    }

    @Override
    public void onSourceChanged(Stroke2 tool) {
        owner.stroke = tool;
        if (tool.isPoint()) {
            owner.setBackgroundImage(null, Color.white);
            owner.setOverlay(null);
            owner.setMask(null);
            owner.setGuides(null);
            if (tool.isCommitted()) {
                DoubleRect p = owner.viewport.getExtent(false);
                owner.navigator.setRange(p.min, p.max);
            }
        }
    }

    private AnnotationSource model;
    final BitmapViewPanel owner;
}
