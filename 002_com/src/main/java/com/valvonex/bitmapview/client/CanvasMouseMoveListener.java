package com.valvonex.bitmapview.client;

import com.valvonex.core.DoubleRect;
import com.valvonex.core.PointRect;
import com.valvonex.core.UiUtils;
import java.awt.Event;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Point2D;

final class CanvasMouseMoveListener extends MouseMotionAdapter {

    private BitmapCanvas view;

    // Constructor
    CanvasMouseMoveListener(BitmapCanvas view) {
        this.view = view;
    }

    // Handle mouse dragged
    @Override
    public final void mouseDragged(MouseEvent e) {
        try {
            switch (view.actionState) {
                case 1:
                case 14: {
                    view.extendFocus(view.focusOverlay.extendAt(e.getPoint(), false, view.viewState));
                    break;
                }
                case 2:
                case 6:
                case 7:
                case 9:
                case 19:
                case 21:
                case 22:
                case 23:
                case 24: {
                    view.extendCrop(view.cropPoint.extendAt(e.getPoint(), false, view.viewState));
                    break;
                }
                case 3: {
                    view.setDragOffset(e.getPoint());
                    view.repaintPending = true;
                    break;
                }
                case 8: {
                    PointRect rect;
                    view.extendMarquee(view.marqueeTool.extendAt(e.getPoint(),
                                                                 (e.getModifiers() & Event.SHIFT_MASK) != 0,
                                                                 (e.getModifiers() & Event.CTRL_MASK) != 0,
                                                                 view.viewState));
                    rect = view.viewState.toScreenRect(view.marqueeTool.bounds);

                    // Once the drag covers at least 5 pixels, switch to drag state 12
                    if (rect.width() * rect.width() + rect.height() * rect.height() >= 25) {
                        view.actionState = 12;
                    }
                    break;
                }
                case 25: {
                    PointRect rect;
                    view.extendClose(view.closeTask.extendAt(e.getPoint(), true, (e.getModifiers() & Event.CTRL_MASK) != 0, view.viewState));
                    rect = view.viewState.toScreenRect(view.closeTask.bounds);

                    // Once the drag covers at least 5 pixels, switch to drag state 26
                    if (rect.width() * rect.width() + rect.height() * rect.height() >= 25) {
                        view.actionState = 26;
                    }
                    break;
                }
                case 5: {
                    view.updatePan(e.getPoint(), false);
                    view.notifyHandlers();
                    view.repaintPending = true;
                    break;
                }
                case 11: {
                    if (view.layerIndex == 1) {
                        Annotation sel = view.document.selectedAnnotation();
                        if (sel.kind == 2) {
                            Point2D.Double p = view.viewState.toPage(e.getPoint());
                            p.x = p.x - view.center.x;
                            p.y = p.y - view.center.y;
                            sel.setPosition(p);
                            view.repaintPending = true;
                        }
                        break;
                    } else if (view.layerIndex == 32 || view.layerIndex == 64 || view.layerIndex == 256) {
                        Annotation sel = view.document.selectedAnnotation();
                        Stroke2 sb;
                        Point2D.Double picon;
                        double height;
                        double width;
                        
                        if ((sel.kind == 1) || (sel.kind == 5)) {
                            sb = view.marqueeTool.duplicate();
                            DoubleRect dr = sb.bounds;
                            picon = view.viewState.toPageClamped(e.getPoint());
                            
                            if (view.layerIndex == 32) {
                                dr.min = picon;
                            } else if (view.layerIndex == 64) {
                                dr.max = picon;
                            } else { // Whole box
                                picon.x = picon.x - view.center.x;
                                picon.y = picon.y - view.center.y;
                                width = dr.max.x - dr.min.x;
                                height = dr.max.y - dr.min.y;
                                dr.min.x = picon.x;
                                dr.min.y = picon.y;
                                dr.max.x = picon.x + width;
                                dr.max.y = picon.y + height;
                            }
                            view.extendMarquee(sb);
                        }
                        break;
                    } else if (view.layerIndex == 512) {
                        Annotation sel = view.document.selectedAnnotation();
                        if ((sel.kind == 4) || (sel.kind == 3)) {
                            Stroke2 sb;
                            if (sel.kind == 4) {
                                sb = view.cropPoint.duplicate();
                            } else {
                                sb = view.activeSelection.duplicate();
                            }
                            Point2D.Double picon = view.viewState.toPage(e.getPoint());
                            DoubleRect bounds = sb.bounds;
                            double dx = picon.x - (view.center.x + bounds.min.x);
                            double dy = picon.y - (view.center.y + bounds.min.y);
                            sb.translate(dx, dy);
                            if (sel.kind == 4) {
                                view.extendCrop(sb);
                            } else {
                                view.extendViaPen(sb);
                            }
                        }
                        break;
                    }
                    // Any other layer drags the crop edges, handled below
                }
                case 13: {
                    Point2D.Double picon = view.viewState.toPageClamped(e.getPoint());
                    Stroke2 sb = view.cropPoint.duplicate();
                    if ((view.layerIndex & 0x02) != 0) { // Top
                        sb.bounds.min.y = picon.y - view.center.y;
                    } else if ((view.layerIndex & 0x04) != 0) { // Bottom
                        sb.bounds.max.y = picon.y - view.center.y;
                    }
                    if ((view.layerIndex & 0x08) != 0) { // Left
                        sb.bounds.min.x = picon.x - view.center.x;
                    } else if ((view.layerIndex & 0x10) != 0) { // Right
                        sb.bounds.max.x = picon.x - view.center.x;
                    }
                    view.extendCrop(sb);
                    break;
                }
                case 12:
                case 18:
                case 20: {
                    view.updateCursor(e.getPoint());
                    if (view.marqueeTool.relative) {
                        if (view.overlay.point != null) {
                            view.extendMarquee(view.marqueeTool.extend((Point2D.Double) view.overlay.point,
                                                                       (e.getModifiers() & Event.SHIFT_MASK) != 0,
                                                                       (e.getModifiers() & Event.CTRL_MASK) != 0));
                        } else {
                            view.extendMarquee(view.marqueeTool.extendAt(e.getPoint(),
                                                                         (e.getModifiers() & Event.SHIFT_MASK) != 0,
                                                                         (e.getModifiers() & Event.CTRL_MASK) != 0,
                                                                         view.viewState));
                        }
                    }
                    break;
                }
                case 16: {
                    view.extendViaPen(view.activeSelection.extendAt(e.getPoint(), false, view.viewState));
                    break;
                }
                case 26: {
                    view.updateCursor(e.getPoint());
                    if (view.closeTask.relative) {
                        view.extendClose(view.closeTask.extendAt(e.getPoint(), true, (e.getModifiers() & Event.CTRL_MASK) != 0, view.viewState));
                    }
                    break;
                }
                default:
                    break;
            }
            view.clickCount = 0;
            view.repaintIfPending();
        } catch (Throwable ex) {
            UiUtils.showError(view, null, ex);
        }
    }

    // Handle mouse moved
    @Override
    public final void mouseMoved(MouseEvent e) {
        try {
            view.axisVisible = e.isShiftDown();
            view.busy3 = e.isControlDown();
            view.readOnly = e.isAltDown() && MainApplet.isMac();
            view.dragging = e.isMetaDown();
            view.updateCursor(e.getPoint());

            switch (view.mode) {
                case 25: {
                    if (view.closeTask.relative) {
                        view.extendClose(view.closeTask.extendAt(e.getPoint(), true, (e.getModifiers() & Event.CTRL_MASK) != 0, view.viewState));
                    }
                    break;
                }
                case 8: {
                    if (view.marqueeTool.relative) {
                        if (view.overlay.point != null) {
                            view.extendMarquee(view.marqueeTool.extend((Point2D.Double) view.overlay.point,
                                                                       (e.getModifiers() & Event.SHIFT_MASK) != 0,
                                                                       (e.getModifiers() & Event.CTRL_MASK) != 0));
                        } else {
                            view.extendMarquee(view.marqueeTool.extendAt(e.getPoint(),
                                                                         (e.getModifiers() & Event.SHIFT_MASK) != 0,
                                                                         (e.getModifiers() & Event.CTRL_MASK) != 0,
                                                                         view.viewState));
                        }
                    }
                    break;
                }
            }
        } catch (Throwable ex) {
            UiUtils.showError(view, null, ex);
        }
    }
}
