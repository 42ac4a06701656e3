package com.valvonex.core;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

/** UI utilities: icon and cursor loading, blocking message dialogs that refresh
 * the DialogHost afterwards, and clipping of shapes to a rectangle.
 */
public final class UiUtils {
	/** Host that is refreshed after a dialog is closed, and that supplies the
	 * default parent for error dialogs.
	 */
	public static DialogHost host = null;
	public static boolean enabled = true;

	private static Toolkit toolkit = Toolkit.getDefaultToolkit();

	private static UiUtils instance = new UiUtils();
	/**
	 * Stops error dialogs from stacking. It is cleared in finally however showError ends.
	 */
	private static boolean isShowingError = false;
	
	public static int cursorHeight;
	
	/** Determine best cursor size */
	static {
		// 16x16 is only a request. The platform may return another size, and its height is kept.
		Dimension dim = toolkit.getBestCursorSize(16, 16);
		cursorHeight = dim.height;
		if (Log.enabled)
			Log.log("Best cursor size is "+dim.width+","+dim.height);
	}

	/** Query the best cursor size again.
	 * @return cursor height
	 */
	private static int updateCursorSize() {
		Dimension dim = toolkit.getBestCursorSize(16, 16);
		cursorHeight = dim.height;
		if (Log.enabled)
			Log.log("Best cursor size is "+dim.width+","+dim.height);
		return cursorHeight;
	}
	
	/** Create a custom cursor from an image resource. */
	public static Cursor createCursor(String filename, Point hotspot, String cursorName, Object resourceSource) {
		if (JavaVersion.isJava12) {
			// loadIcon never returns null. A missing image gives a cursor made from the error
			// image.
			Image image = loadIcon(filename, resourceSource).getImage();
			Cursor cursor = toolkit.createCustomCursor(image, hotspot, cursorName);
			return cursor;
		} else {
			return new Cursor(Cursor.CROSSHAIR_CURSOR);
		}
	}

	/** Load an icon from the images folder beside the resource source's class.
	 * If it is missing, log it and return an image that shows the error.
	 */
	public static ImageIcon loadIcon(String filename, Object resourceSource) {
		try {
			// With no source, the lookup is relative to UiUtils' own package.
			if (resourceSource == null)
				resourceSource = instance;
			URL url = resourceSource.getClass().getResource("images/"+filename);
			// A missing resource turns into a drawn error image rather than a null icon.
			if (url == null || url.getFile() == null || "".equals(url.getFile()))
				throw new MessageException(
					Messages.format("NdyImageMissingError", new Object[]{filename})
				);
			Image image = toolkit.getImage(url);
			return new ImageIcon(image);
		} catch (MessageException me) {
			String message = me.toString();
			if (Log.enabled) 
				Log.log(message);
			// Allows about 7 pixels per character. For example, a 40-character message gives a
			// 280x16 image.
			int w = 7 * message.length();
			int h = 16;
			BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
			Graphics g = image.getGraphics();
			g.setColor(Color.white);
			g.fillRect(0,0,w,h);
			g.setColor(Color.black);
			g.drawString(message, 2, h-4);
			g.setColor(Color.red);
			// w-1 and h-1 keep the red border inside the image.
			g.drawRect(0, 0, w-1, h-1); 
			g.dispose();
			return new ImageIcon(image);
		}
		
	}

	/** Decode an image from encoded bytes. */
	public static Image decodeImage(byte[] imageData) throws IOException {
		InputStream in = new ByteArrayInputStream(imageData);
		try {
			// ImageIO.read returns null when no installed reader recognizes the bytes.
			return ImageIO.read(in);
		} finally {
			in.close();
		}
	}

	/** Create an RGB image from packed pixel data. */
	public static Image createImage(int width, int height, int scanlineStride, int offset, int[] data) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		// Reads rows of scanlineStride ints from offset. It needs offset +
		// (height-1)*scanlineStride + width entries, e.g. 100x50 with stride 100 needs 5000.
		image.setRGB(0, 0, width, height, data, offset, scanlineStride);
		return image;
	}
	
	/** Image used to show message when there is some problem. */
	private static Image createLabelImage(String label, int w, int h) {
		int height = 16;
		BufferedImage image = new BufferedImage(w, height, BufferedImage.TYPE_3BYTE_BGR);
		Graphics g = image.getGraphics();
		g.setColor(Color.white);
		g.fillRect(0,0,w,height);
		g.setColor(Color.black);
		g.drawString(label, 2, height-4);
		g.setColor(Color.red);
		g.drawRect(0, 0, w-1, height-1); 
		g.dispose();
		return image;
	}

    /** Get an image for an icon, painting it into a compatible image if needed. */
    private static Image iconToImage(Icon icon) {
        if (icon == null) {
            return null;
        } else if (icon instanceof ImageIcon) {
            return ((ImageIcon)icon).getImage();
        } else {
            // Other Icon types are painted into an image matching the default screen, at the
            // icon's own size.
            int w = icon.getIconWidth();
            int h = icon.getIconHeight();
            GraphicsEnvironment ge =
                GraphicsEnvironment.getLocalGraphicsEnvironment();
            GraphicsDevice gd = ge.getDefaultScreenDevice();
            GraphicsConfiguration gc = gd.getDefaultConfiguration();
            BufferedImage image = gc.createCompatibleImage(w, h);
            Graphics2D g = image.createGraphics();
            icon.paintIcon(null, g, 0, 0);
            g.dispose();
            return image;
        }
    }

	
	public static int showConfirm(
		Component parent, 
		Object message, 
		String title, 
		int optionType)
	{
		int result = JOptionPane.showConfirmDialog(parent, message, title, optionType);
	  // showConfirmDialog blocks, so the host is refreshed only after the dialog closes.
	  if (host != null) host.refresh();
    return result;
	}

	public static void showMessage(
		Component parent, 
		Object message, 
		String title, 
		int messageType)	
	{
		JOptionPane.showMessageDialog(parent, message, title, messageType);
		if (host != null) host.refresh();
	}


	/** Show an error dialog, wrapping long lines of the message and of the
	 * exception text. An error raised while a dialog is already showing is not shown.
	 */
 public static void showError(Component parent, String message, Throwable e) {
		try {
			if (isShowingError)
				return; //do not show multiple error dialogs
		 	isShowingError = true; 
			// UrlFailureException is shown as information, with no stack trace and an empty
			// default message.
			boolean isInfo = e !=null && e instanceof UrlFailureException;
			if (Log.enabled && !isInfo) {
				if (e != null) e.printStackTrace();
				else new Throwable().printStackTrace();
			}
			// Without a parent, the host's component owns the dialog when a host is set.
			if (parent == null && host != null) 
				parent = host.getComponent();
			if (message == null)
				message = isInfo ? "" : Messages.getMessage("NdyDefaultError");
			if (Log.enabled) Log.log(message);
			System.out.println(message);
			int idx;
			// Lines over 125 characters are broken at the last space or '|' at or before index
			// 120.
			int maxWidth = 125;
			if (e != null) {
				if (message.length() > 0) {
						if (message.length() > maxWidth) {
							// breakup the error into multiline chunks
							String remaining = message;
							String result = "";
							while (remaining.length() > maxWidth) {
								idx = Math.max(remaining.lastIndexOf(' ', maxWidth-5), remaining.lastIndexOf('|', maxWidth-5));
								// With no separator at index 10 or later, the line breaks hard at
								// 120. Each pass therefore shortens the text, so the loop ends.
								if (idx < 10) idx = maxWidth-5;
								result = result + remaining.substring(0, idx) + "\n";
								// The separator starts the next line.
								remaining = remaining.substring(idx);
							}
							message = result + remaining;
						}
						// A newline separates the message from the exception text.
						message = message + "\n";
				}

				String s = e.toString();
				System.out.println(s);
				// wrap each line of the exception text
				String[] chunks = s.split("\n");
				String remaining;
				for (int i = 0; i < chunks.length; i++) {
					if (i > 0) message = message + "\n";
					remaining = chunks[i];
					while (remaining.length() > maxWidth) {
						idx = Math.max(remaining.lastIndexOf(' ', maxWidth-5), remaining.lastIndexOf('+', maxWidth-5));
						if (idx < 10) idx = maxWidth-5;
						message = message + remaining.substring(0, idx) + "\n";
						remaining = remaining.substring(idx);
					}
					message = message + remaining;
				}
			}
	
			if (isInfo)
				JOptionPane.showMessageDialog(
					parent, 
					message,
					Messages.getMessage("NdyInformationTitle"),
					JOptionPane.INFORMATION_MESSAGE
				);
			else
				JOptionPane.showMessageDialog(
					parent, 
					message,
					Messages.getMessage("NdyErrorTitle"),
					JOptionPane.ERROR_MESSAGE
				);
		    if (host != null) host.refresh();
		} catch (Exception e2) {
			isShowingError = false;
		} finally {
			// Always cleared, so the next error can show a dialog even if this one failed.
			isShowingError = false;
		}
	}
	
	
	/** Clip the line at the horizontal edge y; isTop tells whether y is the
	 * top edge of the clipping rectangle.
	 */
	private static void clipToHorizontal(Line2D.Double line, double y, boolean isTop) {
		// Only a line that reaches this edge's y is changed.
		if (!line.intersectsLine(line.x1, y, line.x2, y))
			return;
		double dy = line.y2 - line.y1;
		// A horizontal line has no single crossing point, so it is left as is.
		if (dy == 0) return;
		double dx = line.x2 - line.x1;
		// Example: from (0,0) to (10,20) at y=5 gives x = 10*(5/20) = 2.5.
		double x = dx * ( (y - line.y1) / dy ) + line.x1;
		// Moves the end that lies outside this edge. For the top edge that is the end with the
		// smaller y, and for the bottom edge the larger.
		if ((line.y1 < line.y2) == isTop) {
			line.y1 = y;
			line.x1 = x;
		} else {
			line.y2 = y;
			line.x2 = x;
		}
	}
	
	/** Clip the line at the vertical edge x; isLeft tells whether x is the
	 * left edge of the clipping rectangle.
	 */
	private static void clipToVertical(Line2D.Double line, double x, boolean isLeft) {
		if (!line.intersectsLine(x, line.y1, x, line.y2))
			return;
		double dx = line.x2 - line.x1;
		if (dx == 0) return;
		double dy = line.y2 - line.y1;
		double y = dy * ( (x - line.x1) / dx ) + line.y1;
		// Same rule as clipToHorizontal, with left and right in place of top and bottom.
		if ((line.x1 < line.x2) == isLeft) {
			line.y1 = y;
			line.x1 = x;
		} else {
			line.y2 = y;
			line.x2 = x;
		}
	}
	
	/** Clip a line to a rectangle. */
	private static void clipToRect(Line2D.Double line, Rectangle2D rect) {
		// Each edge trims the line left by the previous one.
		clipToHorizontal(line, rect.getMinY(), true);
		clipToHorizontal(line, rect.getMaxY(), false);
		clipToVertical(line, rect.getMinX(), true);
		clipToVertical(line, rect.getMaxX(), false);
	}
	
	/** Clip the outline of a shape to a rectangle. Curves are flattened and the
	 * clipped line segments are returned as a path.
	 */
	public static Shape clipShape(Shape s, Rectangle2D rect) {
		double x1 = 0d;
		double y1 = 0d;
		double startX = 0d;
		double startY = 0d;
		boolean hasPrevious = false;
		// Six doubles is the most that currentSegment writes for any segment type.
		double[] point = new double[2 * 3];
		Line2D.Double clippedLine;
		GeneralPath gp = new GeneralPath();
		// Flatness 0.2 turns curves into line segments, so only MOVETO, LINETO and CLOSE arrive.
		PathIterator path = s.getPathIterator(null, 0.2d);
		while (! path.isDone()) {
					int type = path.currentSegment(point);
					switch (type) {
					case PathIterator.SEG_MOVETO:
						// A new subpath begins, so the next kept segment must not join the
						// previous one.
						hasPrevious = false;
						startX = point[0];
						startY = point[1];
						break;
					case PathIterator.SEG_CLOSE:
						point[0] = startX;
						point[1] = startY;
						// fall through: the closing edge is a line back to the subpath start
					case PathIterator.SEG_LINETO:
						if (rect.intersectsLine(x1, y1, point[0], point[1])) {
							clippedLine = new Line2D.Double(x1, y1, point[0], point[1]);
							clipToRect(clippedLine, rect);
							// A segment clipped to nothing is dropped, and the next kept segment
							// starts a new run.
							if (clippedLine.getBounds().width > 0 || clippedLine.getBounds().height > 0) {
								// hasPrevious joins this segment to the last kept one.
								gp.append(clippedLine, hasPrevious);
								hasPrevious = true;
							} else {
								hasPrevious = false;
							}
						} else {
							hasPrevious = false;
						}
						break;
					}
				
					// The end point becomes the next segment's start. After CLOSE it is the
					// subpath start.
					x1 = point[0];
					y1 = point[1];
					path.next();
			}
		return gp;
	}
	
	
	private static void debugShape(Shape s) {
		Log.log("debugShape: bounds: "+s.getBounds());

		double[] point = new double[2 * 3];
		PathIterator path = s.getPathIterator(null, 0.2d);
		int type;
		String s2;
		while (! path.isDone()) {
			type = path.currentSegment(point);
			s2 = "Type: "+type+" pos: ("+point[0]+","+point[1]+")";
			Log.log(s2);
			path.next();
		}
	}


}
