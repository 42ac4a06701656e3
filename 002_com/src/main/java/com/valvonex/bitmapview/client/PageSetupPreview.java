package com.valvonex.bitmapview.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;

import javax.swing.RepaintManager;

/**
 * The page preview of the print setup: the paper, its margins and the
 * printed content scaled onto it.
 */
final class PageSetupPreview extends Component
{
	private PrintSetupDialog owner;

	private boolean painting = false;

	PageSetupPreview(PrintSetupDialog owner)
	{
		this.owner = owner;
	}

	@Override
	public final void paint(Graphics g)
	{
		if (PrintSetupDialog.printing)
			return;
		if (painting)
			return;
		painting = true;
		RepaintManager.currentManager(this).setDoubleBufferingEnabled(false);
		try
		{
			Graphics2D g2 = (Graphics2D)g;
			PageFormat pageFormat = owner.pageFormat;

			double pageMarginUnits = 10;

			double imageableX = pageFormat.getImageableX();
			double imageableY = pageFormat.getImageableY();

			double aspectRatio = pageFormat.getHeight() / pageFormat.getWidth();

			double offsetX = 0;
			double offsetY = 0;
			double resizeX = 1.0;
			double resizeY = 1.0;

			if (aspectRatio > 1.0)
			{
				resizeX = 1 / aspectRatio;
				offsetX = (1.0 - resizeX) / 2.0;
			}
			else
			{
				resizeY = aspectRatio;
				offsetY = (1.0 - resizeY) / 2.0;
			}

			Dimension canvasSize = new Dimension(getSize().width - (int)Math.round(pageMarginUnits) - (int)Math.round(pageMarginUnits),
				getSize().height - (int)Math.round(pageMarginUnits) - (int)Math.round(pageMarginUnits));

			double imageX2 = (offsetX * (canvasSize.width - 1)) + pageMarginUnits;
			double imageY2 = (offsetY * (canvasSize.height - 1)) + pageMarginUnits;
			double imageWidth2 = (resizeX * (canvasSize.width - 1));
			double imageHeight2 = (resizeY * (canvasSize.height - 1));

			double correctPageWidth2 = resizeX * (pageFormat.getImageableWidth() / pageFormat.getWidth());
			double correctPageHeight2 = resizeY * (pageFormat.getImageableHeight() / pageFormat.getHeight());

			double correctImageX2 = offsetX + imageableX * correctPageWidth2 / pageFormat.getImageableWidth();
			double correctImageY2 = offsetY + imageableY * correctPageHeight2 / pageFormat.getImageableHeight();

			double pageX2 = (correctImageX2 * (canvasSize.width - 1)) + pageMarginUnits;
			double pageY2 = (correctImageY2 * (canvasSize.height - 1)) + pageMarginUnits;
			double pageWidth2 = correctPageWidth2 * (canvasSize.width - 1);
			double pageHeight2 = correctPageHeight2 * (canvasSize.height - 1);

			Component printComponent = null;
			Component component2 = null;

			double margin = 5;

			switch (owner.printType)
			{
			case 0:
				printComponent = owner.viewer;
				break;

			case 1:
				printComponent = owner.document.getViewerWindow();
				break;

			case 3:
				if (owner.splitView)
					component2 = owner.annotationPanel.getTablePanel();
				// the simulated page is painted as well

			default:
				{
				OutlineStyle style = owner.viewer.viewState;
				PageState settings;

				if ((settings = owner.createPrintOptions()) == null || style == null)
					return;

				double pageWidth3;
				double pageHeight3;

				if (owner.resizeToFit)
				{
					double freeWidth = pageWidth2;
					double freeHeight = pageHeight2;

					if (owner.splitView && owner.printType == 3)
					{
						// split the free space in two pieces
						if (aspectRatio > 1.0)
							freeHeight = (freeHeight - margin) / 2;
						else
							freeWidth = (freeWidth - margin) / 2;
					}

					double newMagnification;
					double resize;

					// 0.3527... is 25.4 / 72 and 2.8346... is 72 / 25.4
					if (style.isRotated())
					{
						resize = 0.35277777777777775 * Math.min(freeWidth / settings.sizeY, freeHeight / settings.sizeX);
						pageWidth3 = 2.834645669291339 * resize * settings.sizeY;
						pageHeight3 = 2.834645669291339 * resize * settings.sizeX;
					}
					else
					{
						resize = 0.35277777777777775 * Math.min(freeWidth / settings.sizeX, freeHeight / settings.sizeY);
						pageWidth3 = 2.834645669291339 * resize * settings.sizeX;
						pageHeight3 = 2.834645669291339 * resize * settings.sizeY;
					}

					newMagnification = 100 * resize * pageFormat.getImageableWidth() / pageWidth2;

					if (newMagnification != owner.magnification)
					{
						owner.magnification = newMagnification;
						owner.magnificationField.setText(MeasureUnits.formatDecimal(owner.magnification, 3));
					}
				}
				else
				{
					double resize = owner.magnification / 100;

					if (style.isRotated())
					{
						pageWidth3 = resize * settings.sizeY / 25.4 * 72 * (pageWidth2 / pageFormat.getImageableWidth());
						pageHeight3 = resize * settings.sizeX / 25.4 * 72 * (pageHeight2 / pageFormat.getImageableHeight());
					}
					else
					{
						pageWidth3 = resize * settings.sizeX / 25.4 * 72 * (pageWidth2 / pageFormat.getImageableWidth());
						pageHeight3 = resize * settings.sizeY / 25.4 * 72 * (pageHeight2 / pageFormat.getImageableHeight());
					}
				}

				// paint the simulated page
				Object oldAntiAliasingHint = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

				g.setColor(Color.pink);
				g.fillRect((int)Math.round(pageX2), (int)Math.round(pageY2),
					(int)Math.round(pageWidth3), (int)Math.round(pageHeight3));

				g.setColor(Color.lightGray);
				g.fillRect((int)Math.round(pageX2), (int)Math.round(pageY2),
					(int)Math.round(Math.min(pageWidth3, pageWidth2)), (int)Math.round(Math.min(pageHeight3, pageHeight2)));

				g.setColor(Color.darkGray);
				g.drawRect((int)Math.round(pageX2), (int)Math.round(pageY2),
					(int)Math.round(pageWidth3), (int)Math.round(pageHeight3));
				g.drawLine((int)Math.round(pageX2), (int)Math.round(pageY2),
					(int)Math.round(pageX2) + (int)Math.round(pageWidth3), (int)Math.round(pageY2) + (int)Math.round(pageHeight3));
				g.drawLine((int)Math.round(pageX2), (int)Math.round(pageY2 + pageHeight3),
					(int)Math.round(pageX2 + pageWidth3), (int)Math.round(pageY2));

				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					(oldAntiAliasingHint != null ? oldAntiAliasingHint : RenderingHints.VALUE_ANTIALIAS_DEFAULT));
				break;
				}
			}

			// paint the component on the canvas
			double realPageX2 = pageX2;
			double realPageY2 = pageY2;
			double realPageWidth2 = pageWidth2;
			double realPageHeight2 = pageHeight2;

			if (owner.splitView && owner.printType == 3)
			{
				printComponent = component2;

				double halfWidth = (pageWidth2 - margin) / 2;
				double halfHeight = (pageHeight2 - margin) / 2;

				// split the free space in two pieces
				if (aspectRatio > 1.0)
				{
					realPageHeight2 = halfHeight;
					realPageY2 += halfHeight + margin;
				}
				else
				{
					realPageWidth2 = halfWidth;
					realPageX2 += halfWidth + margin;
				}
			}

			if (printComponent != null)
			{
				Dimension componentSize = printComponent.getSize();
				double resize;

				// scale the components
				if (printComponent == component2)
					resize = realPageWidth2 / componentSize.width;
				else
					resize = Math.min(realPageWidth2 / componentSize.width, realPageHeight2 / componentSize.height);

				double pageWidth3 = resize * componentSize.width;
				double pageHeight3 = Math.min(resize * componentSize.height, realPageHeight2);

				Shape oldClipShape = g2.getClip();
				g2.setClip((int)Math.round(realPageX2), (int)Math.round(realPageY2),
					(int)Math.round(pageWidth3), (int)Math.round(pageHeight3));

				g2.translate(realPageX2, realPageY2);
				g2.scale(resize, resize);

				Object oldAntiAliasingHint = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
				Object oldInterpolationHint = g2.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);

				try
				{
					printComponent.paint(g2);
				}
				catch (InternalError e)
				{
					e.printStackTrace();
				}

				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					(oldAntiAliasingHint != null ? oldAntiAliasingHint : RenderingHints.VALUE_ANTIALIAS_DEFAULT));
				if (oldInterpolationHint != null)
					g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, oldInterpolationHint);

				g2.scale(1.0 / resize, 1.0 / resize);
				g2.translate(-realPageX2, -realPageY2);
				g2.setClip(oldClipShape);
			}

			// draw the paper size
			g.setColor(Color.darkGray);
			g.drawRect((int)Math.round(imageX2), (int)Math.round(imageY2), (int)Math.round(imageWidth2), (int)Math.round(imageHeight2));

			// draw the margins area
			g.setColor(Color.red);
			g.drawRect((int)Math.round(pageX2), (int)Math.round(pageY2), (int)Math.round(pageWidth2), (int)Math.round(pageHeight2));

			// label the paper size
			MeasureUnits units = owner.units;
			Font font2 = g.getFont().deriveFont(9.0f);
			String label = units.formatValue(pageFormat.getWidth() * 25.4 / 72, owner.getDefaultMargin(true), false) + " x "
				+ units.formatValue(pageFormat.getHeight() * 25.4 / 72, owner.getDefaultMargin(false), false) + " " + units.getUnitLabel();
			g.setFont(font2);
			g.setColor(Color.darkGray);
			g.drawString(label, (int)Math.round(imageX2), (int)Math.round(imageY2) - 1);

			// label the margins size
			label = units.formatValue(pageFormat.getImageableWidth() * 25.4 / 72, owner.getDefaultMargin(true), false) + " x "
				+ units.formatValue(pageFormat.getImageableHeight() * 25.4 / 72, owner.getDefaultMargin(false), false) + " " + units.getUnitLabel();
			Rectangle2D stringBounds = font2.getStringBounds(label, g2.getFontRenderContext());

			g.setColor(Color.white);
			g.fillRect((int)Math.round(pageX2 + pageWidth2 - stringBounds.getWidth()) - 1, (int)Math.round(pageY2 + pageHeight2) + 2,
				(int)Math.round(stringBounds.getWidth()) + 2, (int)Math.round(stringBounds.getHeight()));

			g.setColor(Color.red);
			g.drawString(label, (int)Math.round(pageX2 + pageWidth2 - stringBounds.getWidth()),
				(int)Math.round(pageY2 + pageHeight2 + stringBounds.getHeight()) - 1);
		}
		finally
		{
			painting = false;
			RepaintManager.currentManager(this).setDoubleBufferingEnabled(true);
		}
	}
}
