/*
 * Metal look and feel that installs its own theme and replaces a set of Metal UI defaults. The
 * constructor makes that theme Metal's current theme, which Metal's default builders read, so it
 * has to run before getDefaults. getDefaults builds a fresh table on each call, with custom
 * scroll-bar and split-pane delegates, borders, option-pane icons, split-pane colors and keys, and
 * a tooltip color. The nested CloseIcon paints the internal-frame close button and takes its
 * colors from an enclosing AnnotationDialog when there is one.
 */
package com.valvonex.bitmapview.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.io.Serializable;

import javax.swing.BorderFactory;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.LookAndFeel;
import javax.swing.UIDefaults;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * Metal based look and feel using the viewer's own theme.
 */
public final class ViewerLookAndFeel extends MetalLookAndFeel {

	/**
	 * The theme used for the L&F.
	 */
	PPMetalTheme theme = null;

	/**
	 * Constructs the <code>ViewerLookAndFeel</code>.
	 * @param plainFont passed to the theme.
	 */
	public ViewerLookAndFeel(final boolean plainFont) {
		super();

		if (theme == null) {
			theme = new PPMetalTheme(plainFont);
		}

		// setCurrentTheme is static on MetalLookAndFeel, so the theme applies to every Metal-based
		// UI in the process.
		setCurrentTheme(theme);
	}

	/**
	 * Returns the <code>UIDefaults</code> for this <code>LookAndFeel</code>.
	 *  
	 * @return the <code>UIDefaults</code> for this <code>LookAndFeel</code>.
	 */
	@Override
	public final UIDefaults getDefaults() {
		final UIDefaults overrideDefaults = new UIDefaults();

		initClassDefaults(overrideDefaults);
		initSystemColorDefaults(overrideDefaults);

		final String pp = "com.valvonex.bitmapview.client.";

		// Put after initClassDefaults so these class names replace Metal's scroll-bar and
		// split-pane delegates; the classes are resolved by name from this package.
		overrideDefaults.put("ScrollBarUI", pp + "PPScrollBarUI");

		overrideDefaults.put("SplitPaneUI", pp + "PPSplitPaneUI");

		// Component defaults are filled before the puts that follow, so each of those puts
		// overrides what Metal wrote for the same key.
		initComponentDefaults(overrideDefaults);

		// One border instance is shared by plain and toggle buttons.
		final Object buttonBorder = new Borders.ButtonBorder();

		overrideDefaults.put("Button.border", buttonBorder);

		overrideDefaults.put("ToggleButton.border", buttonBorder);

		overrideDefaults.put("TitledBorder.border", BorderFactory
				.createLineBorder(PPMetalTheme.getPrimaryLight()));

		overrideDefaults.put("InternalFrame.border", new Borders.FrameBorder());

		overrideDefaults.put("InternalFrame.closeIcon",
				createCloseIcon(16));

		// super.getClass() still yields the runtime class, so image paths resolve against this
		// package; makeIcon loads each image on first use.
		overrideDefaults.put("OptionPane.errorIcon", LookAndFeel.makeIcon(
				super.getClass(), "images/Error.gif"));

		overrideDefaults.put("OptionPane.informationIcon", LookAndFeel
				.makeIcon(super.getClass(), "images/Inform.gif"));

		overrideDefaults.put("OptionPane.warningIcon", LookAndFeel.makeIcon(
				super.getClass(), "images/Warn.gif"));

		overrideDefaults.put("OptionPane.questionIcon", LookAndFeel.makeIcon(
				super.getClass(), "images/Question.gif"));

		overrideDefaults.put("SplitPane.background", theme
				.getControlHighlight());

		overrideDefaults.put("SplitPane.highlight", theme
				.getControlHighlight());

		overrideDefaults.put("SplitPane.darkShadow", theme
				.getControlHighlight());

		// Pairs of key-stroke names and split-pane actions: arrow and keypad-arrow keys move the
		// divider, Home and End jump to its limits, F12 starts resizing and F11 toggles focus.
		overrideDefaults
				.put(
						"SplitPane.ancestorInputMap",
						new UIDefaults.LazyInputMap(
								new Object[] { "UP", "negativeIncrement",
										"DOWN", "positiveIncrement", "LEFT",
										"negativeIncrement", "RIGHT",
										"positiveIncrement", "KP_UP",
										"negativeIncrement", "KP_DOWN",
										"positiveIncrement", "KP_LEFT",
										"negativeIncrement", "KP_RIGHT",
										"positiveIncrement", "HOME",
										"selectMin", "END", "selectMax", "F12",
										"startResize", "F11", "toggleFocus" }));

		overrideDefaults.put("ToolTip.background", PPMetalTheme
				.getYellowHighlight());

		return overrideDefaults;
	}

	/**
	 * Returns a one-line description of this <code>LookAndFeel</code>.
	 *  
	 * @return the description.
	 */
	@Override
	public final String getDescription() {
		return "Acme Viewer Look And Feel by Acme Imaging (c) 2006-2010 Acme Imaging";
	}

	/**
	 * Creates the icon for the close button.
	 * @param size the close button size.
	 * @return the icon.
	 */
	private static Icon createCloseIcon(final int size) {
		return new CloseIcon(size);
	}

	/**
	 * Instances of this class are used both to create the icon and to
	 * paint the icon shown on the close button.
	 */
	private static final class CloseIcon implements Icon, UIResource,
			Serializable {

		int size = 16;

		static final Color shadowDark = new Color(80, 80, 80, 128);

		static final Color shadowDarkAlt = new Color(80, 80, 80, 128);

		static final Color shadowLight = new Color(200, 200, 200, 128);

		static final Color shadowLightAlt = new Color(200, 200, 200, 128);

		/**
		 * Constructs the <code>CloseIcon</code>.
		 * @param size the icon size.
		 */
		public CloseIcon(final int size) {
			super();
			this.size = size;
		}

		public final void paintIcon(final Component component, final Graphics graphics,
				final int x, final int y) {

			// The cast requires the icon to be painted on a JButton, and the button's grandparent
			// is checked for an AnnotationDialog.
			final JButton b = (JButton) component;

			final ButtonModel model = b.getModel();

			Color focusColor = MetalLookAndFeel.getPrimaryControl();

			Color backgroundColor = MetalLookAndFeel.getPrimaryControl();

			Color borderColorActiv = MetalLookAndFeel
					.getPrimaryControlDarkShadow();

			Color borderColorDormant = MetalLookAndFeel.getBlack();

			Color darkShadow = MetalLookAndFeel.getWhite();

			Color highlight = MetalLookAndFeel.getWhite();

			// colors taken from an enclosing AnnotationDialog
			final Container container = component.getParent().getParent();

			// Inside an AnnotationDialog the fill uses the dialog's title color, and the border
			// and shadow colors switch to half-transparent grays.
			if (container instanceof Formatters.AnnotationDialog) {
				final Color color = ((Formatters.AnnotationDialog) container).getTitleColor();
				backgroundColor = color;
				focusColor = color;
				borderColorActiv = shadowDark;
				borderColorDormant = shadowDarkAlt;
				darkShadow = shadowLight;
				highlight = shadowLightAlt;
			}

			// Colors change only while the button is pressed and armed; the paintActive client
			// property picks the control shadow or the primary control shadow for the pressed
			// fill.
			if (b.getClientProperty("paintActive") != Boolean.TRUE) {

				// inactive
				if (model.isPressed() && model.isArmed()) {
					backgroundColor = darkShadow = MetalLookAndFeel
							.getControlShadow();
					borderColorActiv = borderColorDormant;
				}

			} else {

				// active
				if (model.isPressed() && model.isArmed()) {
					backgroundColor = darkShadow = MetalLookAndFeel
							.getPrimaryControlShadow();
					borderColorActiv = borderColorDormant;
				}
			}

			final int half = size / 2;

			// Drawing uses icon-relative coordinates, and translating back at the end restores the
			// caller's origin.
			graphics.translate(x, y);

			graphics.setColor(focusColor);
			graphics.fillRect(0, 0, size, size);

			graphics.setColor(backgroundColor);
			// For size 16 the outer fill covers 0 to 15 and the inner fill 3 to 12, which leaves a
			// three-pixel frame for the bevel rectangles.
			graphics.fillRect(3, 3, size - 6, size - 6);

			graphics.setColor(borderColorDormant);

			graphics.drawRect(1, 1, size - 3, size - 3);
			graphics.drawRect(2, 2, size - 5, size - 5);

			graphics.setColor(highlight);
			graphics.drawRect(2, 2, size - 3, size - 3);

			graphics.setColor(borderColorActiv);
			graphics.drawRect(2, 2, size - 4, size - 4);

			graphics.drawLine(3, size - 3, 3, size - 3);
			graphics.drawLine(size - 3, 3, size - 3, 3);

			graphics.setColor(borderColorDormant);
			graphics.drawLine(4, 5, 5, 4);
			graphics.drawLine(4, size - 6, size - 6, 4);

			graphics.setColor(darkShadow);
			graphics.drawLine(6, size - 5, size - 5, 6);
			graphics.drawLine(half, half + 2, half + 2, half);

			graphics.drawLine(size - 5, size - 5, size - 4, size - 5);
			graphics.drawLine(size - 5, size - 4, size - 5, size - 4);

			// the diagonal cross
			graphics.setColor(borderColorActiv);

			// Each diagonal is drawn as adjacent one-pixel lines for thickness; for size 16 they
			// run from (5,5) to (10,10) and from (5,11) to (11,5).
			graphics.drawLine(5, 5, size - 6, size - 6);
			graphics.drawLine(6, 5, size - 5, size - 6);
			graphics.drawLine(5, 6, size - 6, size - 5);

			graphics.drawLine(5, size - 5, size - 5, 5);
			graphics.drawLine(5, size - 6, size - 6, 5);

			graphics.translate(-x, -y);
		}

		/**
		 * The icon is square, with width and height both equal to the constructor's size.
		 */
		public final int getIconWidth() {
			return size;
		}

		public final int getIconHeight() {
			return size;
		}
	}

	@Override
	public final String getName() {
		return "Acme Viewer Look And Feel";
	}

	@Override
	public final String getID() {
		// Keeps Metal's identifier even though the name and description differ.
		return super.getID();
	}

	@Override
	public final boolean isNativeLookAndFeel() {
		return false;
	}

	@Override
	public final boolean isSupportedLookAndFeel() {
		return true;
	}
}
