/*
 * Renders one printed page: either a view component scaled to fit (types 0 and 1), or a
 * server-rendered image with its annotations drawn on top. For type 3 with selected objects, it
 * also adds a comment list printed by CommentListPrintable, placed beside the image or on the
 * pages after it. Page indexes count from firstPage, the first page of the current image. When the
 * list has no more pages, the image and list are dropped and runPrintCommand(false) is asked for
 * the next image. The image is fetched once per range, and line annotations go through
 * PolylineBatcher into a PolylineRenderer.
 */
package com.valvonex.bitmapview.client;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.RepaintManager;

import com.valvonex.core.DoubleRect;
import com.valvonex.core.Log;
import com.valvonex.core.Messages;
import com.valvonex.core.PointRect;

final class PagePrintable implements Printable
{
    private int firstPage;
    private int currentPage;
    private CommentListPrintable pagePrinter;
    
    private Image pageImage;
    private PrintSetupDialog view;

    private PrintablePages owner;
    PagePrintable(PrintablePages op, PrintSetupDialog view)
    {
        owner = op;
        
        firstPage = 0;
        currentPage = -1;
        pagePrinter = null;
        
        pageImage = null;
    }

    @Override
    public final int print(Graphics graphics, PageFormat pageFormat, int page) throws PrinterException
    {
        // Index within the current image's range. The comment list starts at firstPageId: 0 when
        // it shares the first page with the image in split view, 1 otherwise, so with split view
        // off, index 1 is list page 0.
        int printPage = page - firstPage;
        // Print type 3 prints the comment list, optionally beside the image
        int firstPageId = owner.owner.printType == 3 && owner.owner.hasSelectedObjects() && owner.owner.splitView == true ? 0 : 1;

        currentPage = page;

        // Index 0 of a non-split range skips straight to drawing the image.
        if (printPage >= firstPageId)
        {
            int state = Printable.NO_SUCH_PAGE;

            if (pagePrinter == null) {
// Built once per image range and dropped when the range ends; the header quotes the current page's
// name and the footer adds a page number.
pagePrinter = new CommentListPrintable(owner.owner.annotationPanel.getTable(), 1,new MessageFormat("'" + owner.owner.document.currentPage.getName() + "'"),new MessageFormat(Messages.getMessage("PageUC") + " {0,number,integer}"));
}

            // Without selected objects, or for other print types, state stays NO_SUCH_PAGE, so
            // each range ends at index 1 and each image gets one page.
            if (owner.owner.printType == 3 && owner.owner.hasSelectedObjects() == true)
            {
                Graphics2D g2d = (Graphics2D)graphics;
                AffineTransform origTransform = g2d.getTransform();
                Shape origClip = g2d.getClip();
                Object oldAntialiasingMode = g2d.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                Object oldTextAntialiasingMode = g2d.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
                g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

                try {
                    state = Printable.PAGE_EXISTS;
                    // On later split-view pages, the list is first printed unsplit; the second
                    // print below runs only if this one did not report NO_SUCH_PAGE.
                    if (printPage > 0 && owner.owner.splitView == true) {
pagePrinter.setSplitPage(false);
state = pagePrinter.print(graphics, pageFormat, printPage - firstPageId);
g2d.setTransform(origTransform);
g2d.setClip(origClip);
}

                    if (state != Printable.NO_SUCH_PAGE) {
// The list is halved only on landscape pages or on index 0, where the image takes the other half;
// a portrait page after the first gets the full-width list.
pagePrinter.setSplitPage(owner.owner.splitView == true && (pageFormat.getImageableWidth() > pageFormat.getImageableHeight() || printPage == 0));
state = pagePrinter.print(graphics, pageFormat, printPage - firstPageId);
}
}
finally {
// Hints, transform and clip return to the caller's values, so the image drawing below starts from
// the same state.
g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntialiasingMode);
g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, oldTextAntialiasingMode);
g2d.setTransform(origTransform);
g2d.setClip(origClip);
}
}

            // While the list still has pages, or no image was fetched, its state is returned.
            // Otherwise the range ends, and the next image is drawn on this same page as index 0
            // of a new range.
            if (printPage != 0)
            {
                if (state != Printable.NO_SUCH_PAGE || pageImage == null)
                    return state;
                
                // Reset for the next image
                pageImage = null;
                pagePrinter = null;
                firstPage = currentPage;
                if (owner.owner.runPrintCommand(false) == false)
                    return Printable.NO_SUCH_PAGE;
            }
        }

        double imageableX = pageFormat.getImageableX();
        double imageableY = pageFormat.getImageableY();

        ((Graphics2D)graphics).translate(imageableX, imageableY);

        double imageableWidth = pageFormat.getImageableWidth();
        double imageableHeight = pageFormat.getImageableHeight();
        Component activeComponent = null;
        OutlineStyle style = owner.owner.viewer.viewState;

        // Types 0 and 1 paint a component directly and need no print image
        imageSetup:
        {
        switch (owner.owner.printType)
        {
        case 3:
            // Example: a portrait area 500 pt high becomes 500 - (500 + 14.17) / 2 = 242.91 pt, so
            // two halves plus the gap fill 500 pt.
            if (owner.owner.hasSelectedObjects() && owner.owner.splitView)
            {
                // Halve the printable area, leaving a gap of 5 mm
                if (pageFormat.getImageableWidth() < pageFormat.getImageableHeight())
                    imageableHeight -= (imageableHeight + 14.173228346456694) / 2.0;
                else
                    imageableWidth -= (imageableWidth + 14.173228346456694) / 2.0;
            }
            break;
        case 0:
            // Leaving the labelled block skips the print options and image fetch, so no image is
            // loaded and the component branch at the end paints this view.
            activeComponent = owner.owner.viewer;
            break imageSetup;
        case 1:
            activeComponent = owner.owner.document.getViewerWindow();
            break imageSetup;
        default:
            break;
        }

        PageState po = owner.owner.createPrintOptions();

        // Fit the image size and resolution to the printable area

        if (owner.owner.resizeToFit) 
{
// 0.35277... equals 25.4/72 and 2.8346... equals 72/25.4, so sizeRatio scales the print size in
// millimetres onto paper; rotated images swap sizeX and sizeY. Example: a 540 x 720 pt area and a
// 254 x 254 size give min(2.126, 2.835) x 0.35278 = 0.75, which yields a 540 x 540 pt area and
// resolution x 0.75.
if (style.isRotated())
{
double sizeRatio = 0.35277777777777775*Math.min(imageableWidth / po.sizeY, imageableHeight / po.sizeX);

imageableWidth = sizeRatio * 2.834645669291339 * po.sizeY;
imageableHeight = sizeRatio * 2.834645669291339 * po.sizeX;

po.resX = owner.owner.resolution * sizeRatio;
po.resY = owner.owner.resolution * sizeRatio;
}
else
{
double sizeRatio = 0.35277777777777775*Math.min(imageableWidth / po.sizeX, imageableHeight / po.sizeY);

imageableWidth = sizeRatio * 2.834645669291339 * po.sizeX;
imageableHeight = sizeRatio * 2.834645669291339 * po.sizeY;

po.resX = owner.owner.resolution * sizeRatio;
po.resY = owner.owner.resolution * sizeRatio;
}
}
else 
{
// Magnification is a percentage and any side too large at that scale is cut to fit. Example: sizeX
// 254 at 200 needs 20 in, but 540 pt holds 7.5 in, so sizeX becomes 95.25 and the width is 540 pt.
double currentScale = owner.owner.magnification / 100.0;

if (style.isRotated()) {
if (((currentScale * po.sizeX) / 25.4) > (imageableHeight / 72.0))
po.sizeX = (25.4 * (imageableHeight / 72.0)) / currentScale;
if (((currentScale * po.sizeY) / 25.4) > (imageableWidth / 72.0))
po.sizeY = (25.4 * (imageableWidth / 72.0)) / currentScale;
imageableWidth = (((currentScale * po.sizeY) / 25.4) * 72.0);
imageableHeight = (((currentScale * po.sizeX) / 25.4) * 72.0);
}
else {
if (((currentScale * po.sizeX) / 25.4) > (imageableWidth / 72.0))
po.sizeX = (25.4 * (imageableWidth / 72.0)) / currentScale;
if (((currentScale * po.sizeY) / 25.4) > (imageableHeight / 72.0))
po.sizeY = (25.4 * (imageableHeight / 72.0)) / currentScale;
imageableWidth = (((currentScale * po.sizeX) / 25.4) * 72.0);
imageableHeight = (((currentScale * po.sizeY) / 25.4) * 72.0);
}

po.resX = currentScale*(double)owner.owner.resolution;
po.resY = currentScale*(double)owner.owner.resolution;
}

// Fetched once per image range; the reset after the comment list clears it for the next image.
if (pageImage == null)
{
try {
boolean allDone = false;
StringBuffer url = new StringBuffer(owner.owner.document.getBaseUrl(true));

url.append(po.toUrlParams(owner.owner.document.colorModel, owner.owner.document.getSeamBox(po.displayMode))); 
url.append("&hq=1");

// Canceled responses and those with nonzero quality are dropped and the item is requested again
// until a quality-0 response supplies the image.
while (allDone == false) {
CollaborationResponse resp = owner.owner.document.server.openItem(po,url.toString());

if (resp.canceled == true) {
if (Log.enabled)
Log.log("Retrieved canceled print image: " + po.toString() + "; quality=" + resp.quality);
continue;
}

ImageView iv = resp.extraInfo;
if (Log.enabled)
Log.log("Retrieved print image area: " + iv.bounds.toString() + "; quality=" + resp.quality);

if (resp.quality == 0) {
allDone = true;
pageImage = iv.decodeImage();
}
}
}
catch (Exception e) {
e.printStackTrace();
}
}
}

if (pageImage != null) {
// Each matrix also translates by the area width or height so the turned or mirrored image stays
// inside the area. Example: rotation 1 unflipped maps (x, y) to (W - y, x), sending the origin to
// the top-right corner.
AffineTransform xform = new AffineTransform();
AffineTransform rotx = null;

// Orientation 0 to 3, each optionally mirrored
switch (style.rotation)
  {
  case 0:
    if (style.isFlipped())
      rotx = new AffineTransform(-1.0,0.0,0.0,1.0,imageableWidth,0.0);
    break;

  case 1:
    if (style.isFlipped())
      rotx = new AffineTransform(0,1,1,0,0,0);
    else
      rotx = new AffineTransform(0.0,1.0,-1.0,0.0,imageableWidth,0.0);
    break;

  case 2:
    if (style.isFlipped())
      rotx = new AffineTransform(1.0,0.0,0.0,-1.0,0.0,imageableHeight);
    else
      rotx = new AffineTransform(-1.0,0.0,0.0,-1.0,imageableWidth,imageableHeight);
    break;

  case 3:
    if (style.isFlipped())
      rotx = new AffineTransform(0.0,-1.0,-1.0,0.0,imageableWidth,imageableHeight);
    else
      rotx = new AffineTransform(0.0,-1.0,1.0,0.0,0,imageableHeight);
    break;
  }

if (rotx != null)
  xform.concatenate(rotx);

// Copy taken before the pixel scaling, later scaled to place annotation coordinates instead of
// image pixels.
AffineTransform namea = (AffineTransform)xform.clone();

// One uniform factor fits the image pixels into the area, with width and height swapped for
// quarter turns. Example: 1000 x 800 pixels in 540 x 432 pt gives 0.54.
double scalex = Math.min(imageableWidth / (double)(style.isRotated() ? pageImage.getHeight(owner.owner.viewer) : pageImage.getWidth(owner.owner.viewer)),
imageableHeight / (double)(style.isRotated() ? pageImage.getWidth(owner.owner.viewer) : pageImage.getHeight(owner.owner.viewer)));
xform.scale(scalex,scalex);

// Now actually print the page

      ((Graphics2D)graphics).drawImage(pageImage, xform, owner.owner.viewer);

if (owner.owner.printType == 3)
{
PageState pstate = owner.owner.createPrintOptions();
double commentScale = 1.0;

// Maps the print size onto the fitted area, the same way the image pixels were fitted, so bounds
// in those size units land on the image.
if (style.isRotated())
commentScale = Math.min(imageableWidth / (double)(pstate.sizeY), imageableHeight / (double)(pstate.sizeX));
else
commentScale = Math.min(imageableWidth / (double)(pstate.sizeX), imageableHeight / (double)(pstate.sizeY));

namea.scale(commentScale, commentScale);

Graphics2D g2d = (Graphics2D)graphics;
Color origColor = g2d.getColor();
Stroke origStroke = g2d.getStroke();
Font origFont = g2d.getFont();
Vector annotations = owner.owner.document.getAnnotations(true,true,false);
// Off the Mac, drawing uses a space 100 times finer: the graphics is scaled down while namea, font
// and strokes are scaled up, so rounding to int coordinates loses at most half of 1/100 of a unit.
int lineMultiplier = (MainApplet.isMac() == true ? 1 : 100);

if (lineMultiplier != 1)
{
g2d.scale(1.0/lineMultiplier, 1.0/lineMultiplier);
namea.scale(lineMultiplier, lineMultiplier);
g2d.setFont(origFont.deriveFont(lineMultiplier*origFont.getSize2D()));

if (Log.enabled)
{
FontMetrics fm = g2d.getFontMetrics(g2d.getFont());
Log.log("Scaled font height: " + fm.getHeight());
}
}

for (int i = 0; i < annotations.size(); ++i)
{
Annotation anno = (Annotation)annotations.get(i);
Vector labelPoints = new Vector();
Color annotationDrawColor = (Annotation.enabledC == true ? anno.color : Color.red);
Color annotationDrawContrastColor = (Annotation.enabledC == true ? anno.computeContrastColor() : Color.white);
DoubleRect scaleRect = new DoubleRect();

// Both corners go through namea; normalize reorders them because rotation or mirroring can swap
// min and max.
namea.transform(anno.getBounds().min, scaleRect.min);
namea.transform(anno.getBounds().max, scaleRect.max);

PointRect screenRect = new PointRect();

screenRect.topLeft.x = (int)Math.round(scaleRect.min.x);
screenRect.topLeft.y = (int)Math.round(scaleRect.min.y);
screenRect.bottomRight.x = (int)Math.round(scaleRect.max.x);
screenRect.bottomRight.y = (int)Math.round(scaleRect.max.y);
screenRect.normalize();

// Draw annotations for this page
// Figure out label position and draw the annotation on the page

switch (anno.kind)
{
// Line kinds
case 3:
case 1:
case 5:
// PolylineRenderer draws each batched polyline and adds its first projected vertex to labelPoints;
// with fewer than two points, nothing is drawn and no label appears.
Vector points = anno.buildLinePoints(0.0);

if (points != null && points.size() > 1)
new PolylineBatcher(points, new PolylineRenderer(this, labelPoints, g2d,annotationDrawColor, lineMultiplier,annotationDrawContrastColor,namea)).emitAll();
break;

// Box kinds; 6 gets a translucent fill, 4 is drawn as an ellipse
case 0:
case 6:
case 4:

if (anno.kind == 6)
{
// The previous composite is put back so later strokes are not drawn with SrcOver.
Composite oldComp = g2d.getComposite();

g2d.setComposite(AlphaComposite.SrcOver);
g2d.setColor(Annotation.translucentYellow);
g2d.fillRect(screenRect.topLeft.x, screenRect.topLeft.y, screenRect.width(), screenRect.height());
g2d.setComposite(oldComp);
}

// Ellipse labels sit at the top centre of the bounds, all others at the top-left corner.
if (anno.kind == 4)
labelPoints.add(new Point(screenRect.topLeft.x + screenRect.width() / 2, screenRect.topLeft.y));
else
labelPoints.add(screenRect.topLeft);

// Outer color
g2d.setColor(annotationDrawColor);
// A 3-unit line in the annotation color, overlaid below by a 1-unit line in its contrast color.
g2d.setStroke(new BasicStroke(3*lineMultiplier));

if (anno.kind == 4)
g2d.drawOval(screenRect.topLeft.x, screenRect.topLeft.y, screenRect.width(), screenRect.height());
else
g2d.drawRect(screenRect.topLeft.x, screenRect.topLeft.y, screenRect.width(), screenRect.height());

// Inner color
g2d.setColor(annotationDrawContrastColor);
g2d.setStroke(new BasicStroke(1*lineMultiplier));

if (anno.kind == 4)
g2d.drawOval(screenRect.topLeft.x, screenRect.topLeft.y, screenRect.width(), screenRect.height());
else
g2d.drawRect(screenRect.topLeft.x, screenRect.topLeft.y, screenRect.width(), screenRect.height());
break;

default:
// Other kinds draw no shape, only a label at the top-left corner.
labelPoints.add(screenRect.topLeft);
break;
}

g2d.setColor(Annotation.enabledC == true ? anno.color : Color.red);
// Label text is the table model's label for this annotation followed by its reply label.
String annoString = ((AnnotationTableModel)owner.owner.annotationPanel.getTable().getModel()).getLabel(anno) + anno.getReplyLabel(true);
Enumeration ee = labelPoints.elements();

while (ee.hasMoreElements())
{
Point p = (Point)ee.nextElement();
FontMetrics fm = g2d.getFontMetrics(g2d.getFont());

// The box is as wide as the text plus 2 units, and the text baseline falls 2 units above the box
// bottom.
g2d.fillRect(p.x, p.y, fm.stringWidth(annoString) + 2*lineMultiplier, fm.getHeight() - 2*lineMultiplier);
g2d.setColor(Annotation.enabledC == true ? anno.computeContrastColor() : Color.white);
g2d.drawString(annoString, p.x + 1*lineMultiplier, p.y+fm.getHeight()-4*lineMultiplier);
}
}

g2d.setColor(origColor);
g2d.setStroke(origStroke);
g2d.setFont(origFont);
}
}
else if (activeComponent != null)
{
// Scales the component uniformly to fit. Example: 800 x 600 in 540 x 720 pt gives min(0.675, 1.2)
// = 0.675.
Dimension pageDim = activeComponent.getSize();
double scalex, scaley;

scalex = imageableWidth / ((double)pageDim.width);
scaley = imageableHeight / ((double)pageDim.height);
scalex = Math.min(scalex, scaley);
((Graphics2D)graphics).scale(scalex, scalex);

// Clear double buffering flag for this component while it is printed
RepaintManager rm = RepaintManager.currentManager(activeComponent);
try {
rm.setDoubleBufferingEnabled(false);
activeComponent.paint(graphics);
}
finally {
// Put back double-buffering enabled state no matter what happened above
rm.setDoubleBufferingEnabled(true);
}
}

        // Every page that reaches here counts as printed; the job ends only through a NO_SUCH_PAGE
        // return above.
        return Printable.PAGE_EXISTS;
    }
}
