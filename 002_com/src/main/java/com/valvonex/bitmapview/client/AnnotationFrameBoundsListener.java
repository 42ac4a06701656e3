/*
 * Keeps an annotation in step with its frame: when the AnnotationFrame2 moves, the annotation's
 * dialog position is updated, and when it is resized, the dialog size is updated.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

final class AnnotationFrameBoundsListener extends ComponentAdapter
{

    AnnotationFrameBoundsListener(AnnotationFrame2 owner)
    {
        super();
        this.owner = owner;
    }

    public final void componentMoved(ComponentEvent e)
    {
        owner.annotation.updateDialogPosition();
    }

    public final void componentResized(ComponentEvent e)
    {
        owner.annotation.updateDialogSize();
    }

    private AnnotationFrame2 owner;
}
