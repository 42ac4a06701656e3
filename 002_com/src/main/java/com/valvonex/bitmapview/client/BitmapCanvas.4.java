package com.valvonex.bitmapview.client;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyVetoException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;

import com.valvonex.bitmapview.client.esvg.PathElement;
import com.valvonex.bitmapview.client.esvg.Pen;
import com.valvonex.bitmapview.client.esvg.SvgDocument;
import com.valvonex.core.MessageException;
import com.valvonex.core.PointRect;
import com.valvonex.core.UiUtils;

 // A canvas that paints annotations, their markup and selection outlines,
 // and handles zoom and rotation commands.
public class BitmapCanvas extends JComponent {

  public static boolean enabled = true;
  
  String label;

  JDesktopPane desktop = null;

  int originX;

  public static final int[] annotationTypes = { 9, 18, 10, 16, 19, 20, 21 };
    
  public UserSettings settings;
  int mode;

  int actionState=0;
  Point2D.Double center=null;

  boolean dragging;
  boolean axisVisible;

  boolean readOnly;

  private static ImageIcon backgroundIcon=null;
  private static ImageIcon commentSelectedIcon=null;

  /**
     * Used to render markup (true) or not.
     */
  boolean backgroundEnabled;

    SelectionOutline startHandle = new SelectionOutline(this);
    SelectionOutline endHandle = new SelectionOutline(this);

  ViewState2  viewState=new ViewState2(this);

  Stroke2 focusOverlay = new Stroke2(0);
  private static Cursor handCursor = null;

  Thread worker = null;
    
  PageViewer document = null;

  Integer counter = 0;

  private void paintAnnotationShape(Graphics2D g, SvgDocument doc,
      AffineTransform a, Rectangle2D clip, 
      PathElement element, Color strokeColor, Color fillColor)
  {
    if (viewState == null || viewState.c == null) {
      return;
    }
      ViewState2 viewState;
    PageState c = (viewState=this.viewState).c;

    if (!clip.intersects(element.bounds.getMinX(), element.bounds.getMinY(),
        element.bounds.getWidth(), element.bounds.getHeight())) return;
    switch (element.bridgeOption) {
      case -1 :
        if (document.viewMode.isPrimary()) return;
        break;
      case 1 :
        if (!document.viewMode.isPrimary()) return;
        break;
      case 2 :
        if (!document.viewMode.isSecondary()) return;
        break;
    }
    
    if ("99".equals(element.lineType)) return;

    Shape shape = a.createTransformedShape(element.shape);
    if (element.lineType != null) {
      int filter = doc.applyStyle(element.lineType, g, strokeColor);
      if (filter != 0) {
        if (element.bounds.getHeight() > clip.getHeight() ||
            element.bounds.getWidth() > clip.getWidth()) {
          shape = a.createTransformedShape(UiUtils.clipShape(element.shape, clip));
        }
      }
      switch (filter) {
        case -1 :
        return;
        case 20 :
        case 30 :
        case 40 :
        case 50 :
        	g.draw(shape);
        	
        BasicStroke strk;
        double iconScale = 1;
        float[] tick = null;
        switch (filter) {
          case 20 :
          case 40 :
          tick = new float[] { 1, 11, 1, 4, 1, 4 };
          break; 
          case 30 :
          tick = new float[] { 1, 11, 1, 2, 1, 2 };
          break;
          case 50 :
          tick = new float[] { 1, 14, 1, 2, 1, 2 };
          break;
        }
        Pen r = doc.getStyle(element.lineType);
        if ((iconScale = r.width / 4.0) > 1) {
          for (int i = 0; i < tick.length; i++) tick[i] *= iconScale;
        } else iconScale = 1;
        strk = new BasicStroke((float)1, BasicStroke.CAP_SQUARE,
            BasicStroke.JOIN_MITER, 1f, tick,
            (float)1.1);
        shape = strk.createStrokedShape(shape);
        
        double [] coords = new double[6];
        double
        minX = 0,
        minY = 0,
        maxX = 0,
        maxY = 0,
        xp0 = 0, yp0 = 0, xp1 = 0, yp1 = 0;

        // Each dash of the stroked outline is a closed subpath; the centres of
        // consecutive dashes are used to place the marks along the line.
        int cnt = 0;
        for (PathIterator pi = shape.getPathIterator(null); !pi.isDone(); pi.next()) {
          int seg = pi.currentSegment(coords);
          switch (seg) {
          case PathIterator.SEG_MOVETO :
            minX = coords[0];
            minY = coords[1];
            maxX = minX;
            maxY = minY;
            break;
          case PathIterator.SEG_LINETO:
          case PathIterator.SEG_QUADTO:
          case PathIterator.SEG_CUBICTO:
            if (coords[0] < minX) minX = coords[0];
            if (coords[0] > maxX) maxX = coords[0];
            if (coords[1] < minY) minY = coords[1];
            if (coords[1] > maxY) maxY = coords[1];
            break;
          case PathIterator.SEG_CLOSE: {
            double x = (minX + maxX) / 2;
            double y = (minY + maxY) / 2;
            if (cnt >= 2) {
              double dx0 = xp0 - xp1;
              double dy0 = yp0 - yp1;
              double h0 = Math.sqrt(dx0 * dx0 + dy0 * dy0);
              double dx1 = x - xp0;
              double dy1 = y - yp0;
              double h1 = Math.sqrt(dx1 * dx1 + dy1 * dy1);
              if (h0 < iconScale + tick[3] + 1 && h1 < iconScale + tick[5] + 1) {
                double dx = dx0 + dx1, dy = dy0 + dy1;
                switch (filter) {
                case 20 :
                case 40 :
                  g.drawLine((int)Math.round(xp0 - 0.3 * (dx + dy)), (int)Math.round(yp0 + 0.3 * (dx - dy)), (int)Math.round(xp0 + 0.3 * (dx + dy)), (int)Math.round(yp0 - 0.3 * (dx - dy)));
                  g.drawLine((int)Math.round(xp0 - 0.3 * (dx - dy)), (int)Math.round(yp0 - 0.3 * (dx + dy)), (int)Math.round(xp0 + 0.3 * (dx - dy)), (int)Math.round(yp0 + 0.3 * (dx + dy)));
                  break;
                case 30 :
                  g.drawLine((int)Math.round(xp0 - dy * 0.5),  (int)Math.round(yp0 + dx * 0.5), (int)Math.round( xp0 + dy * 0.5),  (int)Math.round(yp0 - dx * 0.5));
                  break;
                case 50 : {
                  double ax = dx0 * -0.5 + dy0 * 1.0;
                  double ay = dx0 * -1.0 - dy0 * 0.5;
                  double bx = dx1 * -0.5 + dy1 * 1.0;
                  double by = dx1 * -1.0 - dy1 * 0.5;
                  g.drawLine((int)Math.round(xp1), (int)Math.round(yp1), (int)Math.round(xp0 + ax), (int)Math.round(yp0 + ay));
                  g.drawLine((int)Math.round(xp0 + ax), (int)Math.round(yp0 + ay), (int)Math.round(xp0), (int)Math.round(yp0));
                  g.drawLine((int)Math.round(xp0), (int)Math.round(yp0), (int)Math.round(xp0 - bx), (int)Math.round(yp0 - by));
                  g.drawLine((int)Math.round(xp0 - bx), (int)Math.round(yp0 - by), (int)Math.round(x), (int)Math.round(y));
                  break;
                }
                default :
                  break;
                }
                cnt = -1;
              }
            }
            ++cnt;
            xp1 = xp0;
            yp1 = yp0;
            xp0 = x;
            yp0 = y;
            break;
          }
          default :
            break;
          }
        }
   
        break;
        default :
      g.draw(shape);
      return;
      }
    }
    else if (element.fillType != null) {
      if (doc.applyStyle(element.fillType, g, fillColor) == -1)
        return;
      g.fill(shape);
	}
    else {
      if (element.fillColor != null) {
        Color s = g.getColor();
        g.setColor(fillColor!=null ? fillColor : element.fillColor );
        g.fill(shape);
        g.setColor(s);
      }
      if (element.strokeColor != null) {
        Stroke s = g.getStroke();
        Color s2 = g.getColor();
        g.setColor(strokeColor!=null ? strokeColor : element.strokeColor );
        g.setStroke(new BasicStroke((float)(element.strokeWidth*c.resX)));
        g.draw(shape);
        g.setColor(s2);
        g.setStroke(s);
      }
    }
  }

  /**
   * Cover method.
   * @param viewState ViewState2
   * @return boolean
   */
  boolean canShowLayer(ViewState2 viewState) {
      if (document.isRestricted()&&!document.isPageMode()) return false;
      switch( viewState.layerMode ) {
          case 1: return true;
          case 2:
              return !ComponentUtils.suppressesLayers(viewState.c.displayMode);
          default:return false;
      }
  }

  /**
   * Cover method
   * @param viewState ViewState2
   * @return boolean
   */
      boolean isLayerVisible(ViewState2 viewState) {
      return canShowLayer( viewState );
  }

    
  private void paintMarkup(Graphics2D g, ViewState2 vs, Annotation m,
      boolean haveMousePosition) throws PropertyVetoException {
    PointRect screenRect = vs.toScreenRect( m.getBounds() );
    screenRect.normalize();
    Point pRight = new Point( screenRect.bottomRight.x, screenRect.topLeft.y );
    if( backgroundEnabled ) {
      Vector labelPositions = new Vector();
      boolean showLabel = settings.getBoolSetting( 65, false );
      Annotation selectedAnnotation = document.getSelectedAnnotation();

      if( m.kind == 2 ) {
          boolean relatedToSelectedAnnotation = m.isRelatedTo(selectedAnnotation);
          if (commentSelectedIcon==null)
              commentSelectedIcon=UiUtils.loadIcon("commentselected.png", this);
          if (backgroundIcon==null)
              backgroundIcon=UiUtils.loadIcon("comment.png", this);

          ImageIcon  commentIcon = relatedToSelectedAnnotation ?
              commentSelectedIcon : backgroundIcon;

        Image tinted;

        if( m.color.equals( Color.yellow ) ) {
          commentIcon.paintIcon( this, g, screenRect.topLeft.x - 1, screenRect.topLeft.y - 1 );
        } else {
          tinted = m.getTintedImage( this, relatedToSelectedAnnotation,
              commentIcon.getImage().getSource() );
          g.drawImage( tinted, screenRect.topLeft.x - 1, screenRect.topLeft.y - 1,
              this );
        }

        pRight.translate( 21, -28 );
        labelPositions.add( screenRect.topLeft );
      } else if( m.kind != 0 && m.kind != 6 ) {
        if( m.kind == 4 ) {
          if( actionState!=11
              || m!=selectedAnnotation
              || !m.isEditable() ) {
              Color save=g.getColor();
              Stroke strokesave=g.getStroke();

              Object oldRenderingHint=
                      g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);

              g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                          RenderingHints.VALUE_ANTIALIAS_ON);

              if( m.isRelatedTo( selectedAnnotation ) ) {
                g.setStroke(new BasicStroke(4f));
                g.setColor(m.color);
                g.drawOval( screenRect.topLeft.x, screenRect.topLeft.y, screenRect.width(), screenRect.height() );
                g.setStroke(new BasicStroke(1f));
                g.setColor( m.computeContrastColor() );
                g.drawOval( screenRect.topLeft.x, screenRect.topLeft.y, screenRect.width(), screenRect.height() );
              } else {
                g.setStroke(new BasicStroke(2f));
                g.setColor(m.color);
                g.drawOval( screenRect.topLeft.x, screenRect.topLeft.y, screenRect.width(), screenRect.height() );
              }
              g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                          oldRenderingHint);
              g.setColor(save);
              g.setStroke(strokesave);

              labelPositions.add( new Point( screenRect.topLeft.x + screenRect.width() / 2,
                  screenRect.topLeft.y ) );
          }
        } else if( actionState!=11
              || m!=selectedAnnotation
              || !m.isEditable() ) {
              Vector linePoints = m.buildLinePoints( this.viewState.c.resX );
              Color savedColor = g.getColor();
              Stroke oldStroke = g.getStroke();

              Object oldRenderingHint=
                      g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);

              g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                          RenderingHints.VALUE_ANTIALIAS_ON);
              g.setColor(m.color);

              if( m.isRelatedTo( selectedAnnotation ) ) {
                g.setStroke(new BasicStroke(4f));
                drawPolyline( g, linePoints, false );
                g.setColor( m.computeContrastColor() );
                g.setStroke(new BasicStroke(1f));
                drawPolyline( g, linePoints, false );
              } else {
                g.setStroke(new BasicStroke(2f));
                drawPolyline( g, linePoints, false );
              }
              g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                          oldRenderingHint);
              g.setColor(savedColor);
              g.setStroke(oldStroke);

              if( linePoints != null && linePoints.size() > 1 ) {
                PolylineBatcher batcher = new PolylineBatcher( 
                    linePoints, new PointCollector( this, labelPositions, vs ) );
                batcher.emitAll();
              }
        }
      } else if( actionState!=11
              || m!=selectedAnnotation
              || !m.isEditable() ) {
              Color save=g.getColor();
              Stroke strokesave=g.getStroke();
              if( m.kind == 6 ) {
                  Composite composite=g.getComposite();
                  g.setComposite(AlphaComposite.SrcOver);
                  g.setColor(Annotation.translucentYellow);
                  g.fillRect( screenRect.topLeft.x, screenRect.topLeft.y, screenRect.width(), screenRect.height() );
                  g.setComposite(composite);
              }
              if( m.isRelatedTo( selectedAnnotation ) ) {
                g.setStroke(new BasicStroke(3f));
                g.setColor(m.color);
                g.drawRect( screenRect.topLeft.x, screenRect.topLeft.y, screenRect.width(), screenRect.height() );
                g.setStroke(new BasicStroke(1f));
                g.setColor( m.computeContrastColor() );
                boolean drawCorners =
                     m.isEditable() && (screenRect.width() > 20 || 
                    screenRect.height() > 20);
                if (drawCorners) {
                  if (screenRect.width() > 20) {
                    g.drawLine( screenRect.topLeft.x + 10, screenRect.topLeft.y, screenRect.bottomRight.x - 10, 
                        screenRect.topLeft.y );
                    g.drawLine( screenRect.topLeft.x + 10, screenRect.bottomRight.y, 
                        screenRect.bottomRight.x - 10, screenRect.bottomRight.y );
                  }
                  if (screenRect.height() > 20) {
                    g.drawLine( screenRect.topLeft.x, screenRect.topLeft.y + 10, screenRect.topLeft.x, 
                        screenRect.bottomRight.y - 10 );
                    g.drawLine( screenRect.bottomRight.x, screenRect.topLeft.y + 10, screenRect.bottomRight.x, 
                        screenRect.bottomRight.y - 10 );
                  }
                } else g.drawRect(screenRect.topLeft.x, screenRect.topLeft.y, screenRect.width(), screenRect.height() );
              } else if (m.kind!=6) {
                  g.setStroke(new BasicStroke(2f));
                  g.setColor(m.color);
                  g.drawRect( screenRect.topLeft.x, screenRect.topLeft.y, screenRect.width(), screenRect.height() );
              }
              labelPositions.add( screenRect.topLeft );
              g.setColor(save);
              g.setStroke(strokesave);
      }

      if( showLabel ) {
        Color save=g.getColor();
        Font font = g.getFont();
        g.setFont( font.deriveFont( 1f * font.getSize2D() ) );
        g.setColor( m.color );
        String label=Annotation.computeSequenceLabel( m, document.getAnnotationList(true) )
            +m.getReplyLabel(true);
        FontMetrics fm;

        for( Enumeration en = labelPositions.elements(); en.hasMoreElements(); ) {
          Point p = (Point)en.nextElement();

          fm = g.getFontMetrics( g.getFont() );
          g.fillRect( p.x, p.y, fm.stringWidth( label ) + 2, fm.getHeight() - 2 );
          g.setColor( m.computeContrastColor() );
          g.drawString( label, p.x + 1, p.y + fm.getHeight() - 4 );
        }

        g.setColor( save );
        g.setFont( font );
      }
    }

    if( isLayerVisible( this.viewState ) ) {
        boolean highlight=haveMousePosition&&backgroundEnabled;
        updateSelection( m, highlight );
    }
  }

    private void updateSelection(Annotation annotation, boolean highlight) throws PropertyVetoException {
    if( annotation.hasStandalonePopup() ) {
        boolean createFrame = annotation.dialog == null;

        annotation.setPage(this);
        if( createFrame ) {
          document.swapLookAndFeel();
          annotation.dialog = new AnnotationFrame2(this.desktop, annotation,
              annotation.isEditable() && annotation.hasChanges( true ) );
          document.restoreLookAndFeel();
        }

        boolean relatedToSelectedAnnotation = annotation.isRelatedTo(document.getSelectedAnnotation());
        if( !createFrame && !relatedToSelectedAnnotation ) {
            annotation.moveDialog2( highlight );
        } else {
            // Always positions w/o raising, then the selected annotation's
            // popup is brought to the top
            boolean open=annotation.popupOpen;
            annotation.popupOpen = true;
            annotation.moveDialog2( highlight );
            annotation.popupOpen = open;

            if( relatedToSelectedAnnotation )
                // Move it above the rest
                annotation.dialog.setSelected( true );
            else if( !open )
                annotation.moveDialog2(highlight);
            else
                annotation.dialog.setSelected( false );
        }

    }
  }

  public final void zoomIn() throws MessageException, IOException, InterruptedException, URISyntaxException {
    applyAction(new Point(getWidth() / 2, getHeight() / 2), 1);
  }
  public final void zoomOut() throws MessageException, IOException, InterruptedException, URISyntaxException {
  applyAction(new Point(getWidth() / 2, getHeight() / 2), -1);
  }
  public final void zoomToFit(boolean rotation) throws MessageException, IOException, InterruptedException, URISyntaxException {
      if (document.isSingleLayerView()&&!rotation)
        applyAction(new Point(getWidth() / 2, getHeight() / 2), 4);
      else
          applyAction(new Point(getWidth() / 2, getHeight() / 2), 6);
    }

  public final void rotateClockwise() throws MessageException, IOException, InterruptedException, URISyntaxException {
    applyAction(new Point(getWidth() / 2, getHeight() / 2), 2);
  }
  public final void rotateCounterclockwise() throws MessageException, IOException, InterruptedException, URISyntaxException {
    applyAction(new Point(getWidth() / 2, getHeight() / 2), 3);
  }

  /**
   * Narrow waist method for zooming, rotating and other view actions.
   * @param point a point to zoom around
   * @param action an action to perform
   */
    public final void applyAction(Point point, int action) throws
      MessageException, IOException, InterruptedException,
      URISyntaxException {
    setZoomAt(point, action, true, true);
  }
}
