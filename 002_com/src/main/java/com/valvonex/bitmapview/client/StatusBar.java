/*
 * Swing status bar that shows the mouse position in page units on the left and, on the right,
 * measurements of the canvas selection: a ruler (distance and angle) or a marquee (top-left
 * position), plus width and height once the selection is committed. The constructor lays out the
 * labels and registers handlers on the canvas and, when a document exists, on its properties.
 * Points are mapped into the layer's coordinates through its inverse transform, then formatted
 * with the canvas's measure units and the view's X or Y resolution. updateCursorPosition does
 * nothing while active is false, and clearLabels sets it back to false.
 */
package com.valvonex.bitmapview.client;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.geom.Point2D;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

import com.valvonex.bitmapview.client.esvg.SvgDocument;
import com.valvonex.core.DoubleRect;

/**
 * The status bar serves two functions: <br>
 * Cursor position indicator and output for ruler/marquee measurements.
 *
 */
public final class StatusBar extends JPanel
{
	BitmapCanvas canvas;
	/**
	 * Gate for cursor updates; while false, mouse moves leave the coordinate labels unchanged.
	 */
	boolean active = false;

	JLabel mouseLabel = new JLabel("");
	JLabel xLabel = new FixedSizeLabel(this);
	JLabel yLabel = new FixedSizeLabel(this);
	
	JLabel modeLabel = new JLabel(" ");
	JLabel separatorLabel = new JLabel(" ");
	JLabel firstValueLabel = new FixedSizeLabel(this);
	JLabel secondValueLabel = new FixedSizeLabel(this);
	JLabel widthLabel = new FixedSizeLabel(this);
	JLabel heightLabel = new FixedSizeLabel(this);
	
	/**
	 * Selection measured by updateLabels; null means only the value labels are blanked.
	 */
	Stroke2 selection = null;

	static Dimension LABEL_SIZE = new Dimension(60, 20);

	private static double square(double x)
	{
		return x * x;
	}

	/**
	 * Updates all fields except for cursor coordinates according to the current selection.
	 */
	void updateLabels()
	{
		mouseLabel.setText("Mouse:");
		separatorLabel.setText(";");

		MeasureUnits units = canvas.settings.sync;
		PageState contextBounds = canvas.viewState.getView();

		firstValueLabel.setText("");
		secondValueLabel.setText("");
		if (selection == null) return;

		DoubleRect bounds = new DoubleRect(selection.bounds);
		
		// convert the bounds into the coordinates of the current layer, if any
		SvgDocument layer = canvas.getCurrentLayer2();
		if (layer != null)
		{
			// Both corners are transformed in place on the copied bounds, so width and height
			// below are measured in layer units rather than page units.
			layer.inverseTransform.transform(bounds.min, bounds.min);
			layer.inverseTransform.transform(bounds.max, bounds.max);
		}

		if (selection.isCircle())
		{
			modeLabel.setText("Ruler:");

			// distance and angle are shown once the ruler is committed
			if (selection.isCommitted())
			{
				// Ruler length is the diagonal of the bounds, e.g. width 3 and height 4 give
				// distance 5 and angle atan2(4, 3) of about 53.13 degrees.
				double distance = Math.sqrt(square(bounds.getWidth()) + square(bounds.getHeight()));
				double angle = Math.atan2(bounds.getHeight(), bounds.getWidth()) / Math.PI * 180.0;
				// When document property 25 is 1 the angle sign is flipped, so the example above
				// would read -53.13; the default is 0.
				int reverseDirection = canvas.document.properties.getOrPutInt(25, 0);
				if (reverseDirection == 1)
				{
					angle = -angle;
				}
				firstValueLabel.setText("D:" + units.formatValue(distance, contextBounds.resX, false));
				secondValueLabel.setText("A:" + MeasureUnits.formatDecimal(angle, 2) + "°");
			}

		}
		else
		{
			// marquee
			modeLabel.setText("Marquee:");

			// the position is shown unless the marquee is new
			if (!selection.isNew())
			{
				// X uses the horizontal resolution and Y the vertical one, so non-square pixels
				// format correctly.
				firstValueLabel.setText("x:" + units.formatValue(bounds.getMinX(), contextBounds.resX, false));
				secondValueLabel.setText("y:" + units.formatValue(bounds.getMinY(), contextBounds.resY, false));
			}

		}

		if (selection.isCommitted())
		{
			// Abs is needed because the max corner can lie left of or above the min corner, e.g.
			// after dragging toward the upper left.
			widthLabel.setText("w:" + units.formatValue(Math.abs(bounds.getWidth()), contextBounds.resX, false));
			heightLabel.setText("h:" + units.formatValue(Math.abs(bounds.getHeight()), contextBounds.resY, false));
		}
		else
		{
			widthLabel.setText("");
			heightLabel.setText("");
		}

	}

	StatusBar(BitmapCanvas canvas)
	{
		this.canvas = canvas;
		layoutComponents();

		canvas.addHandler(new SelectionChangeAdapter(this));

		canvas.addMouseMotionListener(new MouseMoveListener(this));

		// Without a document no property listeners are attached.
		if (canvas.document != null)
		{
			canvas.document.properties.sync.addListener(new StatusUpdateListener(this));

			canvas.document.properties.addListener(25, new StatusRefreshListener(this));
		}

	}

	/**
	 * Reads the specified pixel position (in the canvas) and writes the corresponding position on the page. Updates the data
	 * immediately.
	 */
	public final void updateCursorPosition(Point mouse)
	{
		if (!active) return;

		// Canvas pixels go to page coordinates first, then into the active layer's space, if there
		// is one.
		Point2D.Double pageMouse = canvas.viewState.toPage(mouse);
		
		if (canvas.document.getActiveLayer() != null)
		{
			canvas.document.getActiveLayer().inverseTransform.transform(pageMouse, pageMouse);
		}
		
		PageState contextBounds = canvas.viewState.getView();
		MeasureUnits units = canvas.settings.sync;

		xLabel.setText(units.formatValue(pageMouse.getX(), contextBounds.resX, false));
		yLabel.setText(units.formatValue(pageMouse.getY(), contextBounds.resY, false));
	}

	private void clearLabels()
	{
		// Only the cursor and mode labels are blanked; value and size labels keep their text.
		active = false;
		xLabel.setText("");
		yLabel.setText("");
		mouseLabel.setText("");
		modeLabel.setText("");
		separatorLabel.setText("");
	}

	private void layoutComponents()
	{
		setMinimumSize(new Dimension(460, 20));
		// Fixed 460x20 height; the glue below pushes the measurement group to the right edge.
		setPreferredSize(new Dimension(460, 20));
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

		add(mouseLabel);
		add(xLabel);
		add(yLabel);
		
		add(Box.createRigidArea(new Dimension(4, 0)));
		add(Box.createHorizontalGlue());
		
		add(modeLabel);
		add(firstValueLabel);
		add(secondValueLabel);
		add(widthLabel);
		add(heightLabel);
	}
}
