/*
 * Sets up and runs printing of the open image document from an internal modal frame. The frame
 * holds a preview canvas that draws the paper, the margin area and a scaled rendering of what will
 * print. Each control change updates plain fields such as the print type, area, channels, margins
 * and magnification. Those fields then flow through updateVisibility, updateControls and
 * updateMarginFields, which keep the controls and the shared PageFormat in step and repaint the
 * preview. Printing runs on a background thread: printDocument clones the page format, installs a
 * Pageable and shows the platform print dialog. Settings are loaded in the constructor and saved
 * again when the dialog closes.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Bounds;
import com.valvonex.libndy.Dialogs;
import com.valvonex.libndy.DebugLog;
import com.valvonex.libndy.FormattedException;
import com.valvonex.libndy.Messages;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JDesktopPane;
import javax.swing.JTextField;
import javax.swing.RepaintManager;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public final
class PrintSetupDialog extends ModalInternalFrame
{

/**
 * Static flag shared by every instance. It is true only while the platform page-setup or print
 * dialog is open, and is reset in finally blocks so an exception cannot leave it set.
 */
static boolean printing = false;
/**
 * Registered PageSetupListener objects, in order of registration; notifyListeners walks them in
 * that order.
 */
private Vector listeners = new Vector( 1, 1 );
ImageViewController context;
ChannelModel document;
ViewAdapter viewListener;
ViewSettingsListener printStateListener;
Settings settings;
/* 0 current view, 1 window, 2 image area, 3 annotation overview, 4 all pages */
int printType;
/* 0 entire image, 1 current view, 2 current selection */
int areaType;
/* 0 all channels, 1 selected channels */
int channelType;
/**
 * Print resolution in the formatter's internal unit. The default in loadSettings is 150 / 25.4, so
 * the value is per millimetre.
 */
double resolution;
/**
 * When true, the preview computes the magnification itself, and the magnification field is
 * read-only.
 */
boolean resizeToFit;
/**
 * Magnification in percent; 100.0 prints the image at its nominal size.
 */
double magnification = 100.0;
/**
 * Holds a PageFormat orientation constant, and is compared against PORTRAIT and LANDSCAPE.
 */
int orientation;
/**
 * The four margins are held in millimetres, as seen from the page in its current orientation;
 * readMarginsFromPage and writeMarginsToPage convert them to and from points (72 per inch, 25.4 mm
 * per inch).
 */
double topMargin;
double leftMargin;
double bottomMargin;
double rightMargin;
/**
 * Unit formatter taken from the shared settings. It turns millimetre and resolution values into
 * display text and parses them back.
 */
MeasureUnits formatter;
/**
 * Background thread started by the Print button; closeDialog interrupts it if it is still alive.
 */
Thread printThread = null;
/**
 * Obtained once when the dialog is built. closeDialog sets it to null, so nothing may use it after
 * the dialog closes.
 */
PrinterJob printJob = PrinterJob.getPrinterJob();
/**
 * Page format shared by the preview, the margin fields and printing. The margins are written into
 * it before every use.
 */
PageFormat pageFormat = printJob.defaultPage();
Component previewPanel;
/**
 * Table of annotations shown in the annotation overview. When the split layout is on, the preview
 * paints its inner panel as the second half of the page.
 */
PageTablePanel annotationPanel = null;
/**
 * The two all-pages options exclude each other; see onAllPagesChanged and
 * onAllPagesAnnotationsChanged.
 */
boolean allPagesChecked = false;
boolean allPagesAnnotationsChecked = false;
boolean annotationsSplit = false;
/**
 * Keeps parseField from stacking a second error message while the first one is still on screen.
 */
private boolean formatErrorShown = false;

/** Creates new form PrintSetupDialog */
public PrintSetupDialog( JDesktopPane desktop, final ImageViewController context, ChannelModel document )
	{
	// The steps below run in a required order. Settings are loaded before the controls are built,
	// so that updateControls at the end shows them. The listeners are then attached, the preview
	// component is created, and only after that are the layout, controls and visibility refreshed.
	super( true,
	       desktop,
	       Messages.getString( "PrintSetupTitle" ),
	       context.getFrame().getTitleIcon(),
	       true,
	       false );

	// Kept for dispose, which must remove the same listener objects that are registered below.
	this.context = context;
	this.document = document;
	this.settings = context.settings;
	formatter = settings.units;

	loadSettings();

	initComponents();

	/* build button groups
	*/
	typeGroup.add( typeCurrentViewRadio );
	typeGroup.add( typeCurrentWindowRadio );
	typeGroup.add( typeImageAreaRadio );
	typeGroup.add( typeAnnotationOverviewRadio );
	typeGroup.add( typeAllPagesRadio );

	areaGroup.add( areaEntireRadio );
	areaGroup.add( areaViewRadio );
	areaGroup.add( areaSelectionRadio );

	channelGroup.add( channelsAllRadio );
	channelGroup.add( channelsSelectedRadio );

	orientationGroup.add( portraitRadio );
	orientationGroup.add( landscapeRadio );

	/* listen for units changes
	*/
	context.settings.units.addListener(
		new Refreshable()
		{
		// A change of display unit alters every label and field that shows a length or a
		// resolution, so each of them is reformatted here.
		public final void refresh()
			{
			setupPreviewLayout();
			updateMarginFields();
			updateResolutionLabel();
			updateResolutionField();
			}
		} );

	/* repaint the preview on document changes
	*/
	viewListener = new ViewAdapter()
		{
		// Each document change first re-runs the visibility rules. A true result means
		// updateControls or resizeDialog already ran, so only a false result needs its own
		// repaint.
		@Override
		public final void onPageChanged( int pageIndex )
			{
			if ( !updateVisibility() )
				{
				previewPanel.repaint();
				}
			}

		@Override
		public final void onAnnotationChanged( BitmapSettings newSettings ) throws Exception
			{
			if ( !updateVisibility() )
				{
				previewPanel.repaint();
				}
			}

		@Override
		public final void onFilterChanged( DrawShape newOperation )
			{
			if ( !updateVisibility() )
				{
				previewPanel.repaint();
				}
			}
		};

	document.addListener( viewListener );

	/* refresh the controls when the context state changes
	*/
	printStateListener = new ViewSettingsListener()
		{
		@Override
		public final void setVisibleFlag( boolean newState ) throws Exception
			{
			}

		@Override
		public final void setEnabled( boolean enabledFlag ) throws Exception
			{
			// Only a disabled state does work here. The annotation table is reloaded and the
			// controls and visibility are brought back in step with the context.
			if ( enabledFlag )
				{
				return;
				}

			annotationPanel.reloadTable();
			updateControls();
			updateVisibility();
			}
		};

	context.addListener( printStateListener );

	/* build the preview canvas
	*/
	previewPanel = new Component()
		{
		// Guard against re-entry: a paint that starts while another is still running on this
		// component returns at once.
		boolean painting = false;

		// Draws the preview in preview-pixel space. It lays out the paper to fit the canvas, then
		// the imageable area, then either a simulated page of the requested size or a scaled real
		// component, and finally the outlines and size labels.
		@Override
		public final void paint( Graphics g )
			{
			// No preview is drawn while the annotation dialog reports that it is painting.
			if ( Formatters.AnnotationDialog.painting )
				{
				return;
				}

			if ( painting )
				{
				return;
				}

			painting = true;
			// Double buffering is turned off for the length of this paint and turned back on in
			// the finally block below, even on the early returns.
			RepaintManager.currentManager( previewPanel ).setDoubleBufferingEnabled( false );

			try
				{
				final Graphics2D g2 = ( Graphics2D )g;

				// Blank border, in pixels, kept on each side of the canvas.
				final double pageMarginUnits = 10;

				double imageableX = pageFormat.getImageableX();
				double imageableY = pageFormat.getImageableY();

				// The paper keeps its aspect ratio inside a square unit box. For A4 portrait, 842
				// / 595 gives 1.415, so resizeX is 0.707 and offsetX is 0.147, which centres the
				// paper horizontally.
				double aspectRatio = pageFormat.getHeight() / pageFormat.getWidth();

				double offsetX = 0;
				double offsetY = 0;
				double resizeX = 1.0;
				double resizeY = 1.0;

				if ( aspectRatio > 1.0 )
					{
					resizeX = 1 / aspectRatio;
					offsetX = ( 1.0 - resizeX ) / 2.0;
					}
				else
					{
					resizeY = aspectRatio;
					offsetY = ( 1.0 - resizeY ) / 2.0;
					}

				// A 200 × 200 preview holder gives a 180 × 180 canvas once the 10-pixel border is
				// removed on each side.
				final Dimension canvasSize = new Dimension( getSize().width - ( int )Math.round( pageMarginUnits ) - ( int )Math.round( pageMarginUnits ),
				                                            getSize().height - ( int )Math.round( pageMarginUnits ) - ( int )Math.round( pageMarginUnits ) );

				// Paper rectangle in pixels. With a canvas width of 180 and the A4 fractions
				// above, x is 0.147 × 179 + 10 ≈ 36 and the width is 0.707 × 179 ≈ 127.
				final double imageX2 = ( offsetX * ( canvasSize.width - 1 ) ) + pageMarginUnits;
				final double imageY2 = ( offsetY * ( canvasSize.height - 1 ) ) + pageMarginUnits;
				final double imageWidth2 = ( resizeX * ( canvasSize.width - 1 ) );
				final double imageHeight2 = ( resizeY * ( canvasSize.height - 1 ) );

				// The imageable area as a fraction of the unit box. The width is the paper
				// fraction scaled by the imageable width over the paper width.
				double correctPageWidth2 = resizeX
				                           *
				                           ( pageFormat.getImageableWidth() / pageFormat.getWidth() );

				double correctPageHeight2 = resizeY
				                            *
				                            ( pageFormat.getImageableHeight() / pageFormat.getHeight() );

				// This simplifies to offsetX + imageableX × resizeX / paperWidth. A 72-point left
				// margin on A4 portrait gives 0.147 + 72 × 0.707 / 595 ≈ 0.232 of the canvas
				// width.
				double correctImageX2 = offsetX + imageableX
				                        *
				                        correctPageWidth2
				                        /
				                        pageFormat.getImageableWidth();

				double correctImageY2 = offsetY + imageableY
				                        *
				                        correctPageHeight2
				                        /
				                        pageFormat.getImageableHeight();

				final double pageX2 = ( correctImageX2 * ( canvasSize.width - 1 ) ) + pageMarginUnits;
				final double pageY2 = ( correctImageY2 * ( canvasSize.height - 1 ) ) + pageMarginUnits;
				final double pageWidth2 = correctPageWidth2 * ( canvasSize.width - 1 );
				final double pageHeight2 = correctPageHeight2 * ( canvasSize.height - 1 );

				Component printComponent = null;

				/* build the components to be printed
				*/
				Component component2 = null;

				// Gap in pixels between the two halves when the annotation overview is split.
				double margin = 5;

				// Types 0 and 1 paint a live component. Types 2 and 4, and type 3 after its
				// fall-through, draw a simulated page sized from the print request.
				switch ( printType )
					{
					case 0:
						printComponent = document;
						break;

					case 1:
						printComponent = document.channelComponent;
						break;

					case 3:
						// In the split overview the annotation table becomes the component for the
						// second half, and the fall-through still draws the image page in the
						// first half.
						if ( annotationsSplit )
							{
							component2 = annotationPanel.getInnerPanel();
							}
						/* also paint the simulated page
						*/

					default:
						{
						/* build the simulated page
						*/
						PageFormat p = pageFormat;
						ChannelModel.PageLayoutSource mainPageLayout = document.pageLayout;
						BitmapSettings settings;

						// With no print request or no page layout, the paint ends here. No
						// outlines or labels are drawn, but the finally block still resets the
						// flags.
						if ( ( settings = buildPrintRequest() ) == null || ( mainPageLayout == null ) )
							{
							return;
							}

						double pageWidth3;
						double pageHeight3;

						// Fit mode picks the largest scale at which the whole request fits the
						// free area. Otherwise the size follows from the stored magnification.
						if ( resizeToFit )
							{
							double freeWidth = pageWidth2;
							double freeHeight = pageHeight2;

							// In the split overview only half of the imageable area, less the
							// 5-pixel gap, is free. It is cut along the height when the paper is
							// taller than wide, and along the width otherwise.
							if ( annotationsSplit && printType == 3 )
								{
								/* split free space in two pieces
								*/
								if ( aspectRatio > 1.0 )
									{
									freeHeight = ( freeHeight - margin ) / 2;
									}
								else
									{
									freeWidth = ( freeWidth - margin ) / 2;
									}
								}

							double newMagnification;
							double resize;

							/* 0.3527... is 25.4 / 72 and 2.8346... is 72 / 25.4
							*/
							if ( mainPageLayout.isLandscape() )
								{
								// In landscape the request's x and y sizes swap axes. The 25.4/72
								// factor here and the 72/25.4 factor below cancel, so the page
								// width equals the smaller fit ratio times the request size.
								resize = 0.35277777777777775 * Math.min( freeWidth / settings.sizeY, freeHeight / settings.sizeX );

								pageWidth3 = 2.834645669291339 *
								             resize
								             *
								             settings.sizeY;

								pageHeight3 = 2.834645669291339 *
								              resize
								              *
								              settings.sizeX;
								}
							else
								{
								// Example: free space 100 × 140 px and request sizes 200 × 100
								// give min(0.5, 1.4) = 0.5. The page is then 100 × 50 px and
								// resize is 0.176.
								resize = 0.35277777777777775 * Math.min( freeWidth / settings.sizeX, freeHeight / settings.sizeY );

								pageWidth3 = 2.834645669291339 *
								             resize
								             *
								             settings.sizeX;

								pageHeight3 = ( 2.834645669291339 *
								                resize
								                *
								                settings.sizeY );
								}

							// This turns the fit scale back into a percentage for the field.
							// Continuing the example with an imageable width of 451 points and
							// pageWidth2 of 100 px gives 100 × 0.176 × 451 / 100 ≈ 79.6 %.
							newMagnification = 100 *
							                   resize
							                   *
							                   p.getImageableWidth() / pageWidth2;

							// The field text is rewritten only when the value changes, so an
							// unchanged value does not touch the field on every paint.
							if ( newMagnification != magnification )
								{
								magnification = newMagnification;
								magnificationField.setText( MeasureUnits.formatFixed( magnification, 3 ) );
								}
							}
						else
							{
							// The request sizes are treated as millimetres: divided by 25.4 and
							// multiplied by 72 they become points, which are then scaled into
							// preview pixels.
							double resize = magnification / 100;

							if ( mainPageLayout.isLandscape() )
								{
								// Example: 100 %, an x size of 254 and a pixel-per-point ratio of
								// 0.25 give 254 / 25.4 × 72 × 0.25 = 180 px.
								pageWidth3 = resize
								             *
								             settings.sizeY
								             /
								             25.4
								             *
								             72
								             *
								             ( pageWidth2 / p.getImageableWidth() );

								pageHeight3 = resize
								              *
								              settings.sizeX
								              /
								              25.4
								              *
								              72
								              *
								              ( pageHeight2 / p.getImageableHeight() );
								}
							else
								{
								pageWidth3 = resize
								             *
								             settings.sizeX
								             /
								             25.4
								             *
								             72
								             *
								             ( pageWidth2 / p.getImageableWidth() );

								pageHeight3 = resize
								              *
								              settings.sizeY
								              /
								              25.4
								              *
								              72
								              *
								              ( pageHeight2 / p.getImageableHeight() );
								}
							}


						/* paint the simulated page
						*/
						Object oldAntiAliasingHint = g2.getRenderingHint( RenderingHints.KEY_ANTIALIASING );

						g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING,
						                     RenderingHints.VALUE_ANTIALIAS_ON );

						// The pink fill spans the full simulated page. The light-grey fill covers
						// only the part inside the margins, so pink stays visible where the page
						// overruns the imageable area.
						g.setColor( Color.pink );

						g.fillRect( ( int )Math.round( pageX2 ),
							    ( int )Math.round( pageY2 ),
							    ( int )Math.round( pageWidth3 ),
							    ( int )Math.round( pageHeight3 ) );

						g.setColor( Color.lightGray );

						g.fillRect( ( int )Math.round( pageX2 ),
							    ( int )Math.round( pageY2 ),
							    ( int )Math.round( Math.min( pageWidth3, pageWidth2 ) ),
							    ( int )Math.round( Math.min( pageHeight3, pageHeight2 ) ) );

						// The outline and the two diagonals mark the simulated page as a
						// placeholder box.
						g.setColor( Color.darkGray );

						g.drawRect( ( int )Math.round( pageX2 ),
							    ( int )Math.round( pageY2 ),
							    ( int )Math.round( pageWidth3 ),
							    ( int )Math.round( pageHeight3 ) );

						g.drawLine( ( int )Math.round( pageX2 ),
							    ( int )Math.round( pageY2 ),
							    ( int )Math.round( pageX2 ) + ( int )Math.round( pageWidth3 ),
							    ( int )Math.round( pageY2 ) + ( int )Math.round( pageHeight3 ) );

						g.drawLine( ( int )Math.round( pageX2 ),
							    ( int )Math.round( pageY2 + pageHeight3 ),
							    ( int )Math.round( pageX2 + pageWidth3 ),
							    ( int )Math.round( pageY2 ) );

						// The earlier antialiasing hint is put back, or the default when none was
						// set, so later drawing with this Graphics is not affected.
						g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING,
								     ( oldAntiAliasingHint != null ? oldAntiAliasingHint :
								       RenderingHints.VALUE_ANTIALIAS_DEFAULT ) );
						break;
						}
					}

				/* paint the component on the canvas
				*/
				double realPageX2 = pageX2;
				double realPageY2 = pageY2;
				double realPageWidth2 = pageWidth2;
				double realPageHeight2 = pageHeight2;

				// The split overview moves the table into the second half: below the image when
				// the paper is taller than wide, to its right otherwise.
				if ( annotationsSplit && printType == 3 )
					{
					printComponent = component2;

					double halfWidth = ( pageWidth2 - margin ) / 2;
					double halfHeight = ( pageHeight2 - margin ) / 2;

					/* split free space in two pieces
					 */
					if ( aspectRatio > 1.0 )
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

				// A null component at this point, as in types 2, 4 and unsplit 3, means only the
				// simulated page above is shown.
				if ( printComponent != null )
					{
					Dimension componentSize = printComponent.getSize();
					double resize;

					/* scale the components
					*/
					if ( printComponent == component2 )
						{
						// The annotation table is scaled to fit the half width only. Its height is
						// then cut to the available height by the min below and by the clip.
						resize = realPageWidth2 / componentSize.width;
						}
					else
						{
						// A live component is scaled uniformly to the smaller of the width and
						// height ratios, so it fits whole. For example, 400 × 300 into 120 × 120
						// gives 0.3.
						resize = Math.min( realPageWidth2 / componentSize.width,
						                   realPageHeight2 / componentSize.height );
						}

					final double pageWidth3 = resize
					                          *
					                          ( componentSize.width );

					// The clip rectangle uses this size, so nothing drawn by the component escapes
					// the page area.
					final double pageHeight3 = Math.min( resize
					                                     *
					                                     ( componentSize.height ), realPageHeight2 );

					/* save clipping area
					*/
					Shape oldClipShape = g2.getClip();

					// The old clip is saved first; the scale, the translation and the clip are
					// then undone in reverse order after painting.
					g2.setClip( ( int )Math.round( realPageX2 ),
						    ( int )Math.round( realPageY2 ),
						    ( int )Math.round( pageWidth3 ),
						    ( int )Math.round( pageHeight3 ) );

					/* move to the pixel origin
					*/
					g2.translate( realPageX2, realPageY2 );

					/* set image scaling
					*/
					g2.scale( resize, resize );

					/* paint image
					*/
					Object oldAntiAliasingHint = g2.getRenderingHint( RenderingHints.KEY_ANTIALIASING );
					Object oldInterpolationHint = g2.getRenderingHint( RenderingHints.KEY_INTERPOLATION );

					g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING,
							     RenderingHints.VALUE_ANTIALIAS_ON );

					g2.setRenderingHint( RenderingHints.KEY_INTERPOLATION,
							     RenderingHints.VALUE_INTERPOLATION_BICUBIC );

					// An InternalError thrown while rendering the component is printed, and the
					// outlines are still drawn.
					try
						{
						printComponent.paint( g2 );
						}
					catch ( InternalError e )
						{
						e.printStackTrace();
						}

					g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING,
							     ( oldAntiAliasingHint != null ? oldAntiAliasingHint :
							       RenderingHints.VALUE_ANTIALIAS_DEFAULT ) );

					// The interpolation hint is restored only if one was set before. Otherwise
					// bicubic interpolation stays on this Graphics.
					if ( oldInterpolationHint != null )
						{
						g2.setRenderingHint( RenderingHints.KEY_INTERPOLATION, oldInterpolationHint );
						}

					/* unscale
					*/
					g2.scale( 1.0 / resize, 1.0 / resize );

					/* unmove
					*/
					g2.translate( -realPageX2, -realPageY2 );

					/* restore clip
					*/
					g2.setClip( oldClipShape );
					}

				/* draw the paper size
				*/
				g.setColor( Color.darkGray );
				// The paper outline is drawn after the content, so it stays visible on top of it.
				g.drawRect( ( int )Math.round( imageX2 ), ( int )Math.round( imageY2 ), ( int )Math.round( imageWidth2 ), ( int )Math.round( imageHeight2 ) );

				/* draw the margins area
				*/
				g.setColor( Color.red );
				// The red rectangle shows the imageable area inside the margins.
				g.drawRect( ( int )Math.round( pageX2 ), ( int )Math.round( pageY2 ), ( int )Math.round( pageWidth2 ), ( int )Math.round( pageHeight2 ) );

				/* draw paper size
				*/
				Font currentFont = g.getFont();
				Font font2 = currentFont.deriveFont( 9.0f );
				String label = null;
				Rectangle2D stringBounds = null;

				// The paper size is converted from points to millimetres and formatted per axis,
				// then drawn just above the paper outline.
				label = new String( formatter.formatLength( pageFormat.getWidth() * 25.4 / 72, getAxisResolution( true ), false ) + " x " + formatter.formatLength( pageFormat.getHeight() * 25.4 / 72, getAxisResolution( false ), false ) + " " + formatter.getUnitName() );

				stringBounds = font2.getStringBounds( label, ( ( Graphics2D )g ).getFontRenderContext() );

				g.setFont( font2 );

				g.setColor( Color.darkGray );
				g.drawString( label, ( int )Math.round( imageX2 ), ( int )Math.round( imageY2 ) - 1 );

				/* draw margins size
				*/
				label = new String( formatter.formatLength( pageFormat.getImageableWidth() * 25.4 / 72, getAxisResolution( true ), false ) + " x " + formatter.formatLength( pageFormat.getImageableHeight() * 25.4 / 72, getAxisResolution( false ), false ) + " " + formatter.getUnitName() );

				stringBounds = font2.getStringBounds( label, ( ( Graphics2D )g ).getFontRenderContext() );

				g.setFont( font2 );

				g.setColor( Color.white );
				// A white box sits under the imageable-size label, which is right-aligned to the
				// red rectangle just below its lower edge, so the label stays legible over the
				// drawing.
				g.fillRect( ( int )Math.round( pageX2 + pageWidth2 - stringBounds.getWidth() ) - 1, ( int )Math.round( pageY2 + pageHeight2 ) + 2, ( int )Math.round( stringBounds.getWidth() ) + 2, ( int )Math.round( stringBounds.getHeight() ) );

				g.setColor( Color.red );
				g.drawString( label, ( int )Math.round( pageX2 + pageWidth2 - stringBounds.getWidth() ), ( int )Math.round( pageY2 + pageHeight2 + stringBounds.getHeight() ) - 1 );
				}
			finally
				{
				// These resets run on every exit path, including the early returns inside the
				// switch.
				painting = false;
				RepaintManager.currentManager( previewPanel ).setDoubleBufferingEnabled( true );
				}
			}
		};

	/* close on request
	*/
	addInternalFrameListener(
		new InternalFrameAdapter()
		{
		// Closing the frame goes through the same path as the Close button, so the settings are
		// saved and the listeners removed.
		@Override
		public final void internalFrameClosing( InternalFrameEvent e )
			{
			closeDialog();
			}
		} );

	// Needs previewPanel, which was only assigned above, because it adds that component to the
	// holder.
	setupPreviewLayout();

	updateControls();
	updateVisibility();
	}

/**
 * Restores the dialog state from the settings store under fixed integer keys, then loads the
 * margins.
 */
private
void loadSettings()//-----------------------------------------------------------
	{
	printType = settings.getInt( 85, 0 );
	areaType = settings.getInt( 86, 0 );
	channelType = settings.getInt( 87, 0 );
	// The value is 150 / 25.4.
	resolution = settings.getDouble( 88, 5.905511811023622 ); // default to 150 DPI
	resizeToFit = settings.getBoolean( 89, true );

	annotationsSplit = settings.getBoolean( 78, false );

	// In fit mode the stored magnification is ignored, because the preview computes it on its next
	// paint.
	if ( !resizeToFit )
		{
		magnification = settings.getDouble( 79, 100.0 );
		}

	loadMargins();
	}

/**
 * The area and channel types are not written here; setAreaType and setChannelType store them as
 * soon as they change.
 */
private
void saveSettings()//-----------------------------------------------------------
	{
	settings.putInt( 85, printType );
	settings.putDouble( 88, resolution );
	settings.putBoolean( 89, resizeToFit );
	settings.putBoolean( 78, annotationsSplit );

	// Mirrors loadSettings: the magnification is stored only when it was typed by hand.
	if ( !resizeToFit )
		{
		settings.putDouble( 79, magnification );
		}

	saveMargins();
	}

/**
 * Registers a listener that notifyListeners calls with a flag.
 */
public final
void addListener( PageSetupListener listener )//--------------------------------
	{
	listeners.add( listener );
	}

/**
 * Detaches the two listeners added in the constructor before the frame is disposed, so document
 * and context events no longer reach a closed dialog.
 */
@Override
public final
void dispose()//----------------------------------------------------------------
	{
	document.removeListener( viewListener );
	context.removeListener( printStateListener );
	super.dispose();
	}

/**
 * Shared close path for the Close button and the frame-closing event.
 */
private
void closeDialog()//------------------------------------------------------------
	{
	// Clearing the job first makes any later use of it fail, rather than reach a dialog that is
	// going away.
	printJob = null;

	// A print thread that is still running is only interrupted; this method does not wait for it
	// to finish.
	if ( printThread != null )
		{
		if ( printThread.isAlive() && !printThread.isInterrupted() )
			{
			printThread.interrupt();
			}

		printThread = null;
		}

	// Saved before dispose, while the field values are still current.
	saveSettings();

	setVisible( false );
	dispose();
	}

/**
 * Calls each listener in registration order. An exception from one listener stops the loop, and
 * the listeners after it are not called.
 */
private
void notifyListeners( boolean newSettings ) throws Exception//------------------
	{
	Enumeration e = listeners.elements();

	while ( e.hasMoreElements() )
		{
		PageSetupListener listener = ( PageSetupListener )e.nextElement();
		listener.onChanged( newSettings );
		}
	}

/**
 * The margin unit checkboxes show the current unit name, and the preview is placed in the centre
 * of its holder.
 */
private
void setupPreviewLayout()//-----------------------------------------------------
	{
	String unitName = formatter.getUnitName();

	leftMarginCheck.setText( unitName );
	topMarginCheck.setText( unitName );
	rightMarginCheck.setText( unitName );
	bottomMarginCheck.setText( unitName );

	// A new BorderLayout is installed each time, and previewPanel is added again. Re-adding a
	// component to the same container moves it rather than duplicating it.
	previewHolder.setLayout( new BorderLayout() );
	previewHolder.add( previewPanel, "Center" );
	}

private
void updateResolutionLabel()//--------------------------------------------------
	{
	String unitName = formatter.getResolutionUnitName();

	resolutionCheck.setText( unitName );
	}

/**
 * Formats the stored resolution in the current resolution unit.
 */
private
void updateResolutionField()//--------------------------------------------------
	{
	resolutionField.setText( formatter.formatResolution( resolution ) );
	}

/**
 * Shows or hides the optional controls to match the document state, and forces choices that are no
 * longer possible back to valid values. It resizes the dialog when needed. It returns true if it
 * updated the controls or resized the dialog, and false otherwise, including when there is no
 * current view.
 */
private
boolean updateVisibility()//----------------------------------------------------
	{
	/* hide or show some modes
	*/
	boolean pageContentFlag = hasPageContent();
	// Type 3 counts as the annotation overview only while annotations can be printed; type 4
	// counts as all pages only while there is page content.
	boolean annotationOverviewFlag = canPrintAnnotations() && printType == 3;
	boolean allPagesFlag = pageContentFlag && printType == 4;

	/* enable selection based printing only when a selection exists
	*/
	boolean selectionFlag = !annotationOverviewFlag && document.hasSelection();
	// Types 0 and 1 print what is on screen, so they take no parameters.
	boolean parametersFlag = printType != 0 && printType != 1;

	BitmapSettings total = document.getBitmapSettings();
	BitmapSettings view;

	// Without a current view nothing is changed. The result is false, so callers repaint the
	// preview themselves.
	if ( ( view = document.getCurrentSettings() ) == null )
		{
		return ( false );
		}

	/* the image fits when the view covers all of it
	*/
	boolean hasEnoughSpaceFlag = annotationOverviewFlag ||
	                             allPagesFlag ||
	                             view.sizeX >= total.sizeX && view.sizeY >= total.sizeY;

	/* all channels are shown
	*/
	boolean allChannelsFlag = annotationOverviewFlag ||
	                          allPagesFlag ||
	                          context.getChannels( true, false ).size() == context.getChannels( true, true ).size();

	// The four checks are taken against the visibility before the changes below, to decide whether
	// the dialog must be repacked.
	boolean requestRebuild = !( selectionFlag == areaSelectionRadio.isVisible() &&
	                            hasEnoughSpaceFlag != areaViewRadio.isVisible() &&
	                            allChannelsFlag != channelsLabel.isVisible() &&
	                            annotationOverviewFlag != resizeCheck.isVisible() );

	/* area controls
	*/
	areaSelectionRadio.setVisible( selectionFlag );
	// The current-view area choice is offered only when the view shows less than the whole image.
	areaViewRadio.setVisible( !hasEnoughSpaceFlag );
	printAreaLabel.setVisible( selectionFlag || !hasEnoughSpaceFlag );
	areaEntireRadio.setVisible( selectionFlag || !hasEnoughSpaceFlag );
	spacerLabel.setVisible( selectionFlag || !hasEnoughSpaceFlag );

	/* show channels controls
	*/
	channelsLabel.setVisible( !allChannelsFlag );
	channelsAllRadio.setVisible( !allChannelsFlag );
	channelsSelectedRadio.setVisible( !allChannelsFlag );
	spacerLabel2.setVisible( !allChannelsFlag );

	/* resize
	*/
	resizeCheck.setVisible( !annotationOverviewFlag );

	/* show the all pages flags
	*/
	allPagesCheck.setVisible( annotationOverviewFlag && pageContentFlag );
	allPagesAnnotationsCheck.setVisible( annotationOverviewFlag && pageContentFlag );

	/* show the annotations page layout flag
	*/
	annotationsSplitCheck.setVisible( annotationOverviewFlag );

	/* enforce opts values
	*/
	boolean update = ( allChannelsFlag && channelType == 1 ) ||
	                 ( hasEnoughSpaceFlag && areaType == 1 ) ||
	                 ( !selectionFlag && areaType == 2 ) ||
	                 ( !canPrintAnnotations() && printType == 3 ) ||
	                 annotationOverviewFlag != annotationsPanel.isVisible() ||
	                 parametersFlag != parametersPanel.isVisible();

	/* correct bad settings
	*/
	if ( allChannelsFlag && channelType == 1 )
		{
		// Each invalid choice falls back to a choice that is always available: all channels, the
		// entire image, or print type 2.
		channelType = 0;
		}

	if ( hasEnoughSpaceFlag && areaType == 1 )
		{
		areaType = 0;
		}

	if ( !selectionFlag && areaType == 2 )
		{
		areaType = 0;
		}

	if ( !canPrintAnnotations() && printType == 3 )
		{
		printType = 2;
		}

	// All-pages printing needs page content; without it the type falls back to 2.
	if ( !hasPageContent() && printType == 4 )
		{
		printType = 2;
		}

	/* annotation overview always resizes to fit
	*/
	if ( printType == 3 )
		{
		// The resize checkbox is hidden for this type, so fit mode is forced on.
		resizeToFit = true;
		}

	// The update flag was computed before the corrections above, so updateControls shows the
	// corrected values.
	if ( update )
		{
		updateControls();
		}

	/* request resize
	*/
	if ( requestRebuild )
		{
		// Repacks the dialog and sets its minimum size to the packed size.
		resizeDialog();
		}

	/* compute the visibility of parts according to space on same
	   screen
	   */
	int screenHeight = ( int )context.getFrame().getSize().getHeight();
	int dialogHeight = ( int )getPreferredSize().getHeight();
	// For example, with a frame 700 px high and a dialog preferring 760 px, the panel is hidden.
	boolean newPageVisible = ( screenHeight >= dialogHeight );
	boolean oldPageVisible = pageSetupPanel.isVisible();

	if ( oldPageVisible != newPageVisible )
		{
		pageSetupPanel.setVisible( newPageVisible );

		/* hide the page setup again if it does not fit after packing
		*/
		if ( !oldPageVisible && pageSetupPanel.isVisible() )
			{
			// Packing with the panel shown gives its true height, and the panel is hidden again if
			// that height overflows the frame.
			pack();

			if ( screenHeight < ( int )getPreferredSize().getHeight() )
				{
				pageSetupPanel.setVisible( false );
				}
			}

		resizeDialog();
		}

	// The result tells callers whether the controls were updated or the dialog was resized.
	if ( !requestRebuild && !update )
		{
		return ( false );
		}
	else
		{
		return ( true );
		}
	}

/**
 * Annotation printing needs annotations enabled in the settings, either page content or visible
 * annotation views, and image mode on in the context.
 */
private
boolean canPrintAnnotations()//-------------------------------------------------
	{
	if ( context.settings.annotationsEnabled &&
	     ( hasPageContent() || hasAnnotationViews() ) &&
	     context.isImageModeOn() )
		{
		return ( true );
		}
	else
		{
		return ( false );
		}
	}

/**
 * Pushes every field value into its control and shows the panels that belong to the current print
 * type. The dialog is resized only if a panel or type radio changes visibility.
 */
private
void updateControls()//---------------------------------------------------------
	{
	/* check if the dialog layout changes
	*/
	boolean update = !( parametersPanel.isVisible() == ( printType == 2 || printType == 3 || printType == 4 ) &&
	                    annotationsPanel.isVisible() == ( printType == 3 ) &&
	                    canPrintAnnotations() == typeAnnotationOverviewRadio.isVisible() &&
	                    hasPageContent() == typeAllPagesRadio.isVisible() );

	// Each radio is set from the matching number, so the selection follows the fields even after
	// updateVisibility has changed them.
	typeCurrentViewRadio.setSelected( printType == 0 );
	typeCurrentWindowRadio.setSelected( printType == 1 );
	typeImageAreaRadio.setSelected( printType == 2 );
	typeAnnotationOverviewRadio.setSelected( printType == 3 );
	typeAllPagesRadio.setSelected( printType == 4 );

	areaEntireRadio.setSelected( areaType == 0 );
	areaViewRadio.setSelected( areaType == 1 );
	areaSelectionRadio.setSelected( areaType == 2 );

	channelsAllRadio.setSelected( channelType == 0 );
	channelsSelectedRadio.setSelected( channelType == 1 );

	updateResolutionField();
	updateResolutionLabel();

	resizeCheck.setSelected( resizeToFit );
	magnificationField.setText( MeasureUnits.formatFixed( magnification, 3 ) );

	annotationsSplitCheck.setSelected( annotationsSplit );

	// The field can be edited only when fit mode is off; in fit mode the preview writes the
	// computed value into it.
	magnificationField.setEditable( !resizeToFit );
	magnificationField.setHorizontalAlignment( JTextField.LEFT );

	// The parameters panel belongs to types 2 to 4, and the annotation table to type 3 only.
	parametersPanel.setVisible( printType == 2 ||
	                            printType == 3 ||
	                            printType == 4 );

	annotationsPanel.setVisible( printType == 3 );

	typeAnnotationOverviewRadio.setVisible( canPrintAnnotations() );

	typeAllPagesRadio.setVisible( hasPageContent() );

	updateMarginFields();

	// The update flag was computed before any visibility changed above, so it reflects whether the
	// layout actually changed.
	if ( update )
		{
		resizeDialog();
		}
	}

/**
 * Packs the dialog to its content and makes the packed size the minimum. It then calls
 * keepInDesktop with a null point.
 */
private
void resizeDialog()//-----------------------------------------------------------
	{
	pack();
	setMinimumSize( getSize() );
	keepInDesktop( ( Point )null );
	}

/**
 * Writes the margins into the text fields and the page format, re-lays out the annotation table
 * for the overview, and repaints the preview. Many setters end here for that repaint.
 */
private
void updateMarginFields()//-----------------------------------------------------
	{
	// Left and right margins use the horizontal axis resolution, and top and bottom the vertical
	// one.
	leftMarginField.setText( formatter.formatLength( leftMargin, getAxisResolution( true ), false ) );
	topMarginField.setText( formatter.formatLength( topMargin, getAxisResolution( false ), false ) );
	rightMarginField.setText( formatter.formatLength( rightMargin, getAxisResolution( true ), false ) );
	bottomMarginField.setText( formatter.formatLength( bottomMargin, getAxisResolution( false ), false ) );

	landscapeRadio.setSelected( orientation != PageFormat.PORTRAIT );
	portraitRadio.setSelected( orientation == PageFormat.PORTRAIT );

	// Without this call the preview and printing would still use the previous imageable area.
	writeMarginsToPage();

	if ( printType == 3 && annotationPanel != null )
		{
		double imageableWidth = pageFormat.getImageableWidth();

		/* split free space in two pieces
		*/
		if ( annotationsSplit && orientation != PageFormat.PORTRAIT )
			{
			// In the split landscape overview the table gets half the imageable width, less the
			// same 5-unit gap as the preview. A 770-point width gives (770 − 5) / 2 = 382.5,
			// stored as 382.
			imageableWidth = ( imageableWidth - 5.0 ) / 2.0;
			}

		annotationPanel.getInnerPanel().setPreferredSize( new Dimension( ( int )imageableWidth,
		                                                                 annotationPanel.getInnerPanel().getPreferredSize().height ) );

		// The inner panel is taken out and set as the viewport view again, so the scroll pane
		// adopts its new preferred width.
		annotationPanel.getScrollPane().remove( annotationPanel.getInnerPanel() );

		annotationPanel.getScrollPane().setViewportView( annotationPanel.getInnerPanel() );

		try
			{
			// A layout failure is printed, and the rest of the refresh still runs.
			annotationPanel.layoutRows( ( int )imageableWidth );
			}
		catch ( FormattedException e )
			{
			System.out.println( e.toString() );
			}

		/* trigger a layout
		*/
		annotationPanel.getScrollPane().validate();
		}


	previewPanel.repaint();
	}

/**
 * The printer's default margins are read first and serve as defaults when the store has no saved
 * value. The page format is rewritten only when some stored value differs.
 */
private
void loadMargins()//------------------------------------------------------------
	{
	readMarginsFromPage();

	double newTopMargin;
	double newLeftMargin;
	double newBottomMargin;
	double newRightMargin;
	int newOrientation;

	newTopMargin = settings.getDouble( 80, topMargin );
	newLeftMargin = settings.getDouble( 81, leftMargin );
	newBottomMargin = settings.getDouble( 82, bottomMargin );
	newRightMargin = settings.getDouble( 83, rightMargin );
	newOrientation = settings.getInt( 84, orientation );

	if ( ( topMargin != newTopMargin ) ||
	     ( leftMargin != newLeftMargin ) ||
	     ( bottomMargin != newBottomMargin ) ||
	     ( rightMargin != newRightMargin ) ||
	     ( orientation != newOrientation ) )
		{
		topMargin = newTopMargin;
		leftMargin = newLeftMargin;
		bottomMargin = newBottomMargin;
		rightMargin = newRightMargin;
		orientation = newOrientation;

		writeMarginsToPage();
		}
	}

/**
 * Uses the same keys that loadMargins reads.
 */
private
void saveMargins()//------------------------------------------------------------
	{
	settings.putDouble( 80, topMargin );
	settings.putDouble( 81, leftMargin );
	settings.putDouble( 82, bottomMargin );
	settings.putDouble( 83, rightMargin );
	settings.putInt( 84, orientation );
	}

/**
 * Converts the page format, as seen in its own orientation, into millimetre margins. A 72-point
 * imageable X gives a left margin of 72 × 25.4 / 72 = 25.4 mm.
 */
private
void readMarginsFromPage()//----------------------------------------------------
	{
	topMargin = pageFormat.getImageableY() * 25.4 / 72;
	leftMargin = pageFormat.getImageableX() * 25.4 / 72;
	// The bottom and right margins are what is left of the page after the origin offset and the
	// imageable extent.
	bottomMargin = ( pageFormat.getHeight() -
			 pageFormat.getImageableY() -
			 pageFormat.getImageableHeight() ) *
		       25.4
		       /
		       72;
	rightMargin = ( pageFormat.getWidth() -
			pageFormat.getImageableX() -
			pageFormat.getImageableWidth() ) *
		      25.4
		      /
		      72;

	// Also taken from the format, so a later writeMarginsToPage keeps this orientation.
	orientation = pageFormat.getOrientation();
	}

/**
 * Converts the millimetre margins to points and sets them as the imageable area of the paper.
 * Paper coordinates stay portrait whatever the orientation, so in landscape the page's top and
 * bottom margins lie along the paper's width, and its right and left margins along the paper's
 * height.
 */
private
void writeMarginsToPage()//-----------------------------------------------------
	{
	pageFormat.setOrientation( orientation );
	Paper paper = pageFormat.getPaper();

	// Example in landscape with a top margin of 10 mm: the paper's imageable x is 10 × 72 / 25.4 ≈
	// 28.3 points, and its width loses that amount plus the converted bottom margin.
	if ( orientation == PageFormat.LANDSCAPE )
		{
		paper.setImageableArea( topMargin * 72 / 25.4,
					rightMargin * 72 / 25.4,
					paper.getWidth() - ( topMargin * 72 / 25.4 ) - ( bottomMargin * 72 / 25.4 ),
					paper.getHeight() - ( rightMargin * 72 / 25.4 ) - ( leftMargin * 72 / 25.4 ) );
		}
	else
		{
		paper.setImageableArea( leftMargin * 72 / 25.4,
					topMargin * 72 / 25.4,
					paper.getWidth() - ( leftMargin * 72 / 25.4 ) - ( rightMargin * 72 / 25.4 ),
					paper.getHeight() - ( topMargin * 72 / 25.4 ) - ( bottomMargin * 72 / 25.4 ) );
		}

	// setPaper is called so that the format holds the changed paper.
	pageFormat.setPaper( paper );
	}

/** This method is called from within the constructor to
 * initialize the form.
 */
private
void initComponents()//---------------------------------------------------------
	{
		// Every component is created before any is configured, because the listener code below and
		// the later constructor steps refer to these fields.
		typeGroup = new ButtonGroup();
		areaGroup = new ButtonGroup();
		channelGroup = new ButtonGroup();
		orientationGroup = new ButtonGroup();
		printTypePanel = new javax.swing.JPanel();
		typeCurrentViewRadio = new javax.swing.JRadioButton();
		typeCurrentWindowRadio = new javax.swing.JRadioButton();
		typeImageAreaRadio = new javax.swing.JRadioButton();
		typeAnnotationOverviewRadio = new javax.swing.JRadioButton();
		typeAllPagesRadio = new javax.swing.JRadioButton();
		allPagesCheck = new javax.swing.JCheckBox();
		allPagesAnnotationsCheck = new javax.swing.JCheckBox();
		annotationsSplitCheck = new javax.swing.JCheckBox();
		parametersPanel = new javax.swing.JPanel();
		resolutionLabel = new javax.swing.JLabel();
		resolutionField = new com.valvonex.bitmapview.client.SelectOnFocusTextField();
		// The resolution and margin unit checkboxes come from the frame's factory;
		// setupPreviewLayout and updateResolutionLabel set their text later.
		resolutionCheck = context.getFrame().createCheckBox( true );
		resizeCheck = new javax.swing.JCheckBox();
		magnificationLabel = new javax.swing.JLabel();
		magnificationField = new com.valvonex.bitmapview.client.SelectOnFocusTextField();
		percentLabel = new javax.swing.JLabel();
		spacerLabel = new javax.swing.JLabel();
		printAreaLabel = new javax.swing.JLabel();
		areaEntireRadio = new javax.swing.JRadioButton();
		areaViewRadio = new javax.swing.JRadioButton();
		areaSelectionRadio = new javax.swing.JRadioButton();
		spacerLabel2 = new javax.swing.JLabel();
		channelsLabel = new javax.swing.JLabel();
		channelsAllRadio = new javax.swing.JRadioButton();
		channelsSelectedRadio = new javax.swing.JRadioButton();
		mainPanel = new javax.swing.JPanel();
		pageSetupPanel = new javax.swing.JPanel();
		orientationPanel = new javax.swing.JPanel();
		orientationLabel = new javax.swing.JLabel();
		portraitRadio = new javax.swing.JRadioButton();
		orientationSpacerLabel = new javax.swing.JLabel();
		landscapeRadio = new javax.swing.JRadioButton();
		annotationsPanel = new javax.swing.JPanel();
		marginsPanel = new javax.swing.JPanel();
		marginsCenterPanel = new javax.swing.JPanel();
		topMarginPanel = new javax.swing.JPanel();
		topLabel = new javax.swing.JLabel();
		topMarginField = new com.valvonex.bitmapview.client.SelectOnFocusTextField();
		topMarginCheck = context.getFrame().createCheckBox( false );
		leftMarginPanel = new javax.swing.JPanel();
		leftLabel = new javax.swing.JLabel();
		leftMarginField = new com.valvonex.bitmapview.client.SelectOnFocusTextField();
		leftMarginCheck = context.getFrame().createCheckBox( false );
		previewHolder = new javax.swing.JPanel();
		rightMarginPanel = new javax.swing.JPanel();
		rightLabel = new javax.swing.JLabel();
		rightMarginField = new com.valvonex.bitmapview.client.SelectOnFocusTextField();
		rightMarginCheck = context.getFrame().createCheckBox( false );
		bottomMarginPanel = new javax.swing.JPanel();
		bottomLabel = new javax.swing.JLabel();
		bottomMarginField = new com.valvonex.bitmapview.client.SelectOnFocusTextField();
		bottomMarginCheck = context.getFrame().createCheckBox( false );
		buttonPanel = new javax.swing.JPanel();
		pageSetupButton = new javax.swing.JButton();
		printButton = new javax.swing.JButton();
		closeButton = new javax.swing.JButton();

		/* size for all fields
		*/
		final Dimension fieldSize = new Dimension( 50, 21 );

		/* the generic listener for all fields
		*/
		NumberFieldListener numberFieldListener = new NumberFieldListener()
			{
			// A single listener serves every number field; onFieldCommit works out from the field
			// which value to parse.
			@Override
			public final void onCommit( SelectOnFocusTextField field )
				{
				onFieldCommit( field );
				}
			};

		getRootPane().setLayout( new java.awt.BorderLayout() );

		/********************
		* print type panel *
		********************/

		printTypePanel.setLayout( new javax.swing.BoxLayout( printTypePanel, javax.swing.BoxLayout.Y_AXIS ) );

		// Title texts are looked up by key from the message bundle.
		printTypePanel.setBorder( new javax.swing.border.TitledBorder( Messages.getString( "PrintType" ) ) );

		/* current view
		*/
		typeCurrentViewRadio.setText( Messages.getString( "PrintTypeCurrentView" ) );
		typeCurrentViewRadio.addActionListener( new java.awt.event.ActionListener()
			{
			public void actionPerformed( java.awt.event.ActionEvent e )
				{
				setPrintTypeCurrentView();
				}
			} );

		printTypePanel.add( typeCurrentViewRadio );

		/* window
		*/
		typeCurrentWindowRadio.setText( Messages.getString( context.settings.annotationsEnabled ? "PrintTypeCurrentWindow" : "PrintTypeCurrentWindowNoA" ) );
		// The window label key depends on whether annotations are enabled in the settings.
		typeCurrentWindowRadio.addActionListener( new java.awt.event.ActionListener()
			{
			public void actionPerformed( java.awt.event.ActionEvent e )
				{
				setPrintTypeWindow();
				}
			} );

		printTypePanel.add( typeCurrentWindowRadio );

		/* image area
		*/
		typeImageAreaRadio.setText( Messages.getString( "PrintTypeImageArea" ) );
		typeImageAreaRadio.addActionListener( new java.awt.event.ActionListener()
			{
			public void actionPerformed( java.awt.event.ActionEvent e )
				{
				setPrintTypeImageArea();
				}
			} );

		printTypePanel.add( typeImageAreaRadio );

		/* all general pages
		*/
		typeAllPagesRadio.setText( Messages.getString( "PrintAllPages" ) );
		typeAllPagesRadio.addActionListener( new java.awt.event.ActionListener()
			{
			public void actionPerformed( java.awt.event.ActionEvent e )
				{
				setPrintTypeAllPages();
				}
			} );

		printTypePanel.add( typeAllPagesRadio );

		/* annotation overview
		*/
		typeAnnotationOverviewRadio.setText( Messages.getString( "PrintTypeAnnotationOverview" ) );
		typeAnnotationOverviewRadio.addActionListener( new java.awt.event.ActionListener()
			{
			public void actionPerformed( java.awt.event.ActionEvent e )
				{
				setPrintTypeAnnotationOverview();
				}
			} );

		printTypePanel.add( typeAnnotationOverviewRadio );

		// This checkbox and the all-pages radio use the same message key. The checkbox appears
		// only within the annotation overview.
		allPagesCheck.setText( Messages.getString( "PrintAllPages" ) );
		allPagesCheck.addActionListener( new ActionListener()
			{
			public void actionPerformed( ActionEvent e )
				{
				onAllPagesChanged();
				}
			} );

		printTypePanel.add( allPagesCheck );

		allPagesAnnotationsCheck.setText( Messages.getString( "PrintAllPagesWithAnnotations" ) );
		allPagesAnnotationsCheck.addActionListener( new ActionListener()
			{
			public void actionPerformed( ActionEvent e )
				{
				onAllPagesAnnotationsChanged();
				}
			} );

		printTypePanel.add( allPagesAnnotationsCheck );

		annotationsSplitCheck.setText( Messages.getString( "PrintAnnotationsSplitView" ) );
		annotationsSplitCheck.addActionListener( new ActionListener()
			{
			public void actionPerformed( ActionEvent e )
				{
				onAnnotationsSplitChanged();
				}
			} );

		printTypePanel.add( annotationsSplitCheck );

		// Print type panel at the top, parameters in the centre, and the main panel at the bottom
		// of the root pane.
		getRootPane().add( printTypePanel, BorderLayout.NORTH );

		/***************
		* parameters panel *
		***************/

		GridBagConstraints gridBagConstraints1;

		parametersPanel.setLayout( new java.awt.GridBagLayout() );

		parametersPanel.setBorder( new javax.swing.border.TitledBorder( Messages.getString( "PrintParameters" ) ) );

		// resolution field
		resolutionLabel.setHorizontalAlignment( javax.swing.SwingConstants.TRAILING );
		resolutionLabel.setText( Messages.getString( "PrintParametersResolution" ) );
		gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.gridx = 0;
		gridBagConstraints1.gridy = 0;
		// ipadx widens the label cell by 6 pixels, so the label is kept clear of the field.
		gridBagConstraints1.ipadx = 6;
		gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
		parametersPanel.add( resolutionLabel, gridBagConstraints1 );

		// A fixed 50 × 21 size keeps the field from collapsing in GridBagLayout.
		resolutionField.setMinimumSize( fieldSize );
		resolutionField.setPreferredSize( fieldSize );
		resolutionField.setCommitListener( numberFieldListener );

		GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
		gridBagConstraints2.gridx = 1;
		gridBagConstraints2.gridy = 0;
		gridBagConstraints2.anchor = java.awt.GridBagConstraints.WEST;
		parametersPanel.add( resolutionField, gridBagConstraints2 );

		// resolution units
		resolutionCheck.setHorizontalAlignment( javax.swing.SwingConstants.TRAILING );

		GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
		gridBagConstraints3.gridx = 2;
		gridBagConstraints3.gridy = 0;
		gridBagConstraints3.ipadx = 6;
		gridBagConstraints3.anchor = java.awt.GridBagConstraints.WEST;
		// weightx 1.0 on the last column takes up any extra width, so the label and field columns
		// keep their natural size.
		gridBagConstraints3.weightx = 1.0;
		parametersPanel.add( resolutionCheck, gridBagConstraints3 );

		// resize checkbox
		resizeCheck.setText( Messages.getString( "PrintParametersResizeToFit" ) );
		resizeCheck.addActionListener( new ActionListener()
			{
			public void actionPerformed( ActionEvent e )
				{
				onResizeToggled();
				}
			} );

		gridBagConstraints2 = new GridBagConstraints();
		gridBagConstraints2.gridx = 0;
		gridBagConstraints2.gridy = 1;
		// A gridwidth of -1 is GridBagConstraints.RELATIVE: the checkbox spans up to the
		// next-to-last column.
		gridBagConstraints2.gridwidth = -1;
		parametersPanel.add( resizeCheck, gridBagConstraints2 );

		// magnification label
		magnificationLabel.setHorizontalAlignment( javax.swing.SwingConstants.TRAILING );
		magnificationLabel.setText( Messages.getString( "PrintParametersMagnification" ) + " " );
		gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.gridx = 0;
		gridBagConstraints1.gridy = 2;
		// The larger padding indents the magnification row under the resize checkbox.
		gridBagConstraints1.ipadx = 24;
		gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
		parametersPanel.add( magnificationLabel, gridBagConstraints1 );

		// magnification field

		magnificationField.setMinimumSize( fieldSize );
		magnificationField.setPreferredSize( fieldSize );
		magnificationField.setCommitListener( numberFieldListener );

		gridBagConstraints2 = new GridBagConstraints();
		gridBagConstraints2.gridx = 1;
		gridBagConstraints2.gridy = 2;
		gridBagConstraints2.anchor = java.awt.GridBagConstraints.WEST;
		parametersPanel.add( magnificationField, gridBagConstraints2 );

		// magnification percent label
		percentLabel.setHorizontalAlignment( javax.swing.SwingConstants.TRAILING );
		percentLabel.setText( Messages.getString( "UnitPercent" ) );
		gridBagConstraints3 = new GridBagConstraints();
		gridBagConstraints3.gridx = 2;
		gridBagConstraints3.gridy = 2;
		gridBagConstraints3.ipadx = 6;
		gridBagConstraints3.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints3.weightx = 1.0;
		parametersPanel.add( percentLabel, gridBagConstraints3 );

		// spacer
		spacerLabel.setText( " " );
		gridBagConstraints2 = new GridBagConstraints();
		gridBagConstraints2.gridx = 0;
		gridBagConstraints2.gridy = 3;
		// REMAINDER makes the blank spacer span the whole row. updateVisibility hides it together
		// with the area controls.
		gridBagConstraints2.gridwidth = GridBagConstraints.REMAINDER;
		parametersPanel.add( spacerLabel, gridBagConstraints2 );

		// print area label
		printAreaLabel.setHorizontalAlignment( javax.swing.SwingConstants.TRAILING );
		printAreaLabel.setText( Messages.getString( "PrintArea" ) );
		gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.gridx = 0;
		gridBagConstraints1.gridy = 4;
		gridBagConstraints1.ipadx = 6;
		gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
		parametersPanel.add( printAreaLabel, gridBagConstraints1 );

		// entire image area
		areaEntireRadio.setText( Messages.getString( "PrintAreaEntireImage" ) );
		areaEntireRadio.addActionListener( new java.awt.event.ActionListener()
			{
			public void actionPerformed( java.awt.event.ActionEvent e )
				{
				setAreaEntire();
				}
			} );

		gridBagConstraints2 = new GridBagConstraints();
		gridBagConstraints2.gridx = 1;
		gridBagConstraints2.gridy = 4;
		gridBagConstraints2.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints2.anchor = java.awt.GridBagConstraints.WEST;
		parametersPanel.add( areaEntireRadio, gridBagConstraints2 );

		// current view
		areaViewRadio.setText( Messages.getString( "PrintAreaCurrentView" ) );
		areaViewRadio.addActionListener( new java.awt.event.ActionListener()
			{
			public void actionPerformed( java.awt.event.ActionEvent e )
				{
				setAreaView();
				}
			} );

		gridBagConstraints2 = new GridBagConstraints();
		gridBagConstraints2.gridx = 1;
		gridBagConstraints2.gridy = 5;
		gridBagConstraints2.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints2.anchor = java.awt.GridBagConstraints.WEST;
		parametersPanel.add( areaViewRadio, gridBagConstraints2 );

		// selection
		areaSelectionRadio.setText( Messages.getString( "PrintAreaCurrentSelection" ) );
		areaSelectionRadio.addActionListener( new java.awt.event.ActionListener()
			{
			public void actionPerformed( java.awt.event.ActionEvent e )
				{
				setAreaSelection();
				}
			} );

		gridBagConstraints2 = new GridBagConstraints();
		gridBagConstraints2.gridx = 1;
		gridBagConstraints2.gridy = 6;
		gridBagConstraints2.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints2.anchor = java.awt.GridBagConstraints.WEST;
		parametersPanel.add( areaSelectionRadio, gridBagConstraints2 );

		// spacer
		spacerLabel2.setText( " " );
		gridBagConstraints2 = new GridBagConstraints();
		gridBagConstraints2.gridx = 0;
		gridBagConstraints2.gridy = 7;
		gridBagConstraints2.gridwidth = GridBagConstraints.REMAINDER;
		parametersPanel.add( spacerLabel2, gridBagConstraints2 );

		// channels label
		channelsLabel.setHorizontalAlignment( javax.swing.SwingConstants.TRAILING );
		channelsLabel.setText( Messages.getString( "PrintChannels" ) );
		gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.gridx = 0;
		gridBagConstraints1.gridy = 8;
		gridBagConstraints1.ipadx = 6;
		gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
		parametersPanel.add( channelsLabel, gridBagConstraints1 );

		// all channels
		channelsAllRadio.setText( Messages.getString( "PrintChannelsAll" ) );
		channelsAllRadio.addActionListener( new java.awt.event.ActionListener()
			{
			public void actionPerformed( java.awt.event.ActionEvent e )
				{
				setChannelsAll();
				}
			} );

		gridBagConstraints2 = new GridBagConstraints();
		gridBagConstraints2.gridx = 1;
		gridBagConstraints2.gridy = 8;
		gridBagConstraints2.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints2.anchor = java.awt.GridBagConstraints.WEST;
		parametersPanel.add( channelsAllRadio, gridBagConstraints2 );

		// selected channels
		channelsSelectedRadio.setText( Messages.getString( "PrintChannelsSelected" ) );
		channelsSelectedRadio.addActionListener( new java.awt.event.ActionListener()
			{
			public void actionPerformed( java.awt.event.ActionEvent e )
				{
				setChannelsSelected();
				}
			} );

		gridBagConstraints2 = new GridBagConstraints();
		gridBagConstraints2.gridx = 1;
		gridBagConstraints2.gridy = 9;
		gridBagConstraints2.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints2.anchor = java.awt.GridBagConstraints.WEST;
		parametersPanel.add( channelsSelectedRadio, gridBagConstraints2 );

		// All three print-area radios share one column, each on its own row.
		getRootPane().add( parametersPanel, java.awt.BorderLayout.CENTER );

		/***************
		* main panel *
		***************/

		mainPanel.setLayout( new java.awt.BorderLayout() );

		/***************
		* annotations panel *
		***************/
		annotationPanel = new PageTablePanel( context, 8, false, false );

		// The annotation table is laid out vertically inside its titled border. Its visibility is
		// switched by updateControls.
		annotationsPanel.setLayout( new javax.swing.BoxLayout( annotationsPanel, javax.swing.BoxLayout.Y_AXIS ) );
		annotationsPanel.setBorder( new javax.swing.border.TitledBorder( Messages.getString( "PrintAnnotations" ) ) );
		annotationsPanel.add( annotationPanel );
		// Sits above the page setup panel, which updateVisibility may hide when the frame is too
		// short.
		mainPanel.add( annotationsPanel, java.awt.BorderLayout.NORTH );


		/**********************
		* page setup preview *
		**********************/

		pageSetupPanel.setLayout( new java.awt.BorderLayout() );

		pageSetupPanel.setBorder( new javax.swing.border.TitledBorder( Messages.getString( "PrintPageSetup" ) ) );
		// orientation panel
		orientationPanel.setLayout( new javax.swing.BoxLayout( orientationPanel, javax.swing.BoxLayout.X_AXIS ) );
		// Only left and right padding of 6 pixels is added around the orientation row.
		orientationPanel.setBorder( new javax.swing.border.EmptyBorder( new java.awt.Insets( 0, 6, 0, 6 ) ) );
		// label
		orientationLabel.setText( Messages.getString( "PrintOrientation" ) );
		orientationPanel.add( orientationLabel );
		// portrait
		portraitRadio.setText( Messages.getString( "PrintOrientationPortrait" ) );
		portraitRadio.addActionListener( new java.awt.event.ActionListener()
			{
			public void actionPerformed( java.awt.event.ActionEvent e )
				{
				rotateToPortrait();
				}
			} );

		orientationPanel.add( portraitRadio );
		// separator
		orientationSpacerLabel.setText( "   " );
		orientationPanel.add( orientationSpacerLabel );
		// landscape
		landscapeRadio.setText( Messages.getString( "PrintOrientationLandscape" ) );
		landscapeRadio.addActionListener( new java.awt.event.ActionListener()
			{
			public void actionPerformed( java.awt.event.ActionEvent e )
				{
				rotateToLandscape();
				}
			} );

		orientationPanel.add( landscapeRadio );

		pageSetupPanel.add( orientationPanel, java.awt.BorderLayout.NORTH );

		/***************
		* margins panel *
		***************/

		marginsPanel.setLayout( new java.awt.BorderLayout() );

		marginsCenterPanel.setLayout( new java.awt.BorderLayout() );
		// top margin
		topLabel.setText( Messages.getString( "PrintMargTop" ) );
		topMarginPanel.add( topLabel );

		topMarginField.setMaximumSize( fieldSize );
		topMarginField.setMinimumSize( fieldSize );
		topMarginField.setPreferredSize( fieldSize );
		topMarginField.setCommitListener( numberFieldListener );

		topMarginPanel.add( topMarginField );

		topMarginPanel.add( topMarginCheck );

		marginsCenterPanel.add( topMarginPanel, java.awt.BorderLayout.NORTH );
		// left margin
		leftMarginPanel.setLayout( new javax.swing.BoxLayout( leftMarginPanel, javax.swing.BoxLayout.Y_AXIS ) );
		// The 75-pixel top inset moves the side margin fields down next to the middle of the
		// preview.
		leftMarginPanel.setBorder( new javax.swing.border.EmptyBorder( new java.awt.Insets( 75, 3, 3, 3 ) ) );

		leftLabel.setText( Messages.getString( "PrintMargLeft" ) );
		leftLabel.setAlignmentX( 0.5f );
		leftMarginPanel.add( leftLabel );

		leftMarginField.setMaximumSize( fieldSize );
		leftMarginField.setMinimumSize( fieldSize );
		leftMarginField.setPreferredSize( fieldSize );
		leftMarginField.setAlignmentX( 0.5f );
		leftMarginField.setCommitListener( numberFieldListener );

		leftMarginPanel.add( leftMarginField );

		leftMarginCheck.setAlignmentX( 0.5f );
		leftMarginPanel.add( leftMarginCheck );

		marginsCenterPanel.add( leftMarginPanel, java.awt.BorderLayout.WEST );
		// page preview area
		previewHolder.setBackground( new java.awt.Color( 255, 255, 255 ) );
		// Fixed 200 × 200 size of the preview holder; the preview canvas inside it is 180 × 180
		// after the 10-pixel borders.
		previewHolder.setMinimumSize( new java.awt.Dimension( 200, 200 ) );
		previewHolder.setPreferredSize( new java.awt.Dimension( 200, 200 ) );
		marginsCenterPanel.add( previewHolder, java.awt.BorderLayout.CENTER );
		// right margin
		rightMarginPanel.setLayout( new javax.swing.BoxLayout( rightMarginPanel, javax.swing.BoxLayout.Y_AXIS ) );
		rightMarginPanel.setBorder( new javax.swing.border.EmptyBorder( new java.awt.Insets( 75, 3, 3, 3 ) ) );

		rightLabel.setText( Messages.getString( "PrintMargRight" ) );
		rightLabel.setAlignmentX( 0.5f );
		rightMarginPanel.add( rightLabel );

		rightMarginField.setMaximumSize( fieldSize );
		rightMarginField.setMinimumSize( fieldSize );
		rightMarginField.setPreferredSize( fieldSize );
		rightMarginField.setAlignmentX( 0.5f );
		rightMarginField.setCommitListener( numberFieldListener );

		rightMarginPanel.add( rightMarginField );

		rightMarginCheck.setAlignmentX( 0.5f );
		rightMarginPanel.add( rightMarginCheck );

		marginsCenterPanel.add( rightMarginPanel, java.awt.BorderLayout.EAST );
		// bottom margin
		bottomLabel.setText( Messages.getString( "PrintMargBottom" ) );
		bottomMarginPanel.add( bottomLabel );

		bottomMarginField.setMaximumSize( fieldSize );
		bottomMarginField.setMinimumSize( fieldSize );
		bottomMarginField.setPreferredSize( fieldSize );
		bottomMarginField.setCommitListener( numberFieldListener );

		bottomMarginPanel.add( bottomMarginField );

		bottomMarginPanel.add( bottomMarginCheck );

		marginsCenterPanel.add( bottomMarginPanel, java.awt.BorderLayout.SOUTH );

		// Margins on the four sides of the preview are grouped at the west edge of the page setup
		// panel.
		marginsPanel.add( marginsCenterPanel, java.awt.BorderLayout.WEST );

		pageSetupPanel.add( marginsPanel, java.awt.BorderLayout.SOUTH );
		// Within the main panel: the annotation table at north, the page setup in the centre,
		// buttons at south.
		mainPanel.add( pageSetupPanel, java.awt.BorderLayout.CENTER );

		/******************
		* buttons panel *
		******************/
		// page setup
		pageSetupButton.setText( Messages.getString( "PrintPageSetupButton" ) );
		pageSetupButton.setMargin( new java.awt.Insets( 0, 2, 0, 2 ) );
		pageSetupButton.setFocusPainted( false );
		pageSetupButton.setRolloverEnabled( true );
		// Opens the platform page dialog and copies its margins back.
		pageSetupButton.addActionListener( new java.awt.event.ActionListener()
			{
			public void actionPerformed( java.awt.event.ActionEvent e )
				{
				showPageSetupDialog();
				}
			} );

		buttonPanel.add( pageSetupButton );
		// print
		printButton.setText( Messages.getString( "PrintPrintButton" ) );
		printButton.setMargin( new java.awt.Insets( 0, 2, 0, 2 ) );
		printButton.setFocusPainted( false );
		printButton.setRolloverEnabled( true );
		// Starts the background print thread.
		printButton.addActionListener( new java.awt.event.ActionListener()
			{
			public void actionPerformed( java.awt.event.ActionEvent e )
				{
				startPrintThread();
				}
			} );

		buttonPanel.add( printButton );
		// close
		closeButton.setText( Messages.getString( "PrintCloseButton" ) );
		closeButton.setMargin( new java.awt.Insets( 0, 2, 0, 2 ) );
		closeButton.setFocusPainted( false );
		closeButton.setRolloverEnabled( true );
		closeButton.addActionListener( new java.awt.event.ActionListener()
			{
			public void actionPerformed( java.awt.event.ActionEvent e )
				{
				onCloseClicked();
				}
			} );

		buttonPanel.add( closeButton );

		mainPanel.add( buttonPanel, java.awt.BorderLayout.SOUTH );

		// The root pane layout was set to BorderLayout at the top of this method.
		getRootPane().add( mainPanel, java.awt.BorderLayout.SOUTH );
	}

/**
 * Turns fit mode on or off from the checkbox, then refreshes the controls and the preview.
 */
private
void onResizeToggled()
	{
	resizeToFit = resizeCheck.isSelected();

	updateControls();
	}

/**
 * The two all-pages options exclude each other: checking one clears the other, in both the field
 * and the checkbox.
 */
private
void onAllPagesChanged()
	{
	allPagesChecked = allPagesCheck.isSelected();

	if ( allPagesChecked && allPagesAnnotationsChecked )
		{
		allPagesAnnotationsChecked = false;
		allPagesAnnotationsCheck.setSelected( false );
		}
	}

private
void onAllPagesAnnotationsChanged()
	{
	allPagesAnnotationsChecked = allPagesAnnotationsCheck.isSelected();

	if ( allPagesAnnotationsChecked && allPagesChecked )
		{
		allPagesChecked = false;
		allPagesCheck.setSelected( false );
		}
	}

/**
 * The split layout changes the table width and the preview halves, so the margin refresh is
 * needed.
 */
private
void onAnnotationsSplitChanged()
	{
	annotationsSplit = annotationsSplitCheck.isSelected();

	updateMarginFields();
	}

/**
 * Parses the committed field into its value, then refreshes the margins and the preview. A failed
 * parse keeps the old value.
 */
private void
onFieldCommit( SelectOnFocusTextField field )//-------------------------------------
	{
	if ( field.equals( leftMarginField ) )
		{
		// The horizontal flag passed for a margin field depends on the page orientation: portrait
		// passes true for left and right, landscape passes true for top and bottom.
		// getAxisResolution then combines this with the document layout.
		leftMargin = parseLengthWithUnit( leftMarginField,
		                                  leftMargin,
		                                  orientation == PageFormat.PORTRAIT );
		}
	else if ( field.equals( topMarginField ) )
		{
		topMargin = parseLengthWithUnit( topMarginField,
		                                 topMargin,
		                                 orientation != PageFormat.PORTRAIT );
		}
	else if ( field.equals( bottomMarginField ) )
		{
		bottomMargin = parseLengthWithUnit( bottomMarginField,
		                                    bottomMargin,
		                                    orientation != PageFormat.PORTRAIT );
		}
	else if ( field.equals( rightMarginField ) )
		{
		rightMargin = parseLengthWithUnit( rightMarginField,
		                                   rightMargin,
		                                   orientation == PageFormat.PORTRAIT );
		}
	else if ( field.equals( magnificationField ) )
		{
		// The value is parsed as a plain number with no unit.
		magnification = parsePlainDouble( magnificationField,
		                                  magnification );
		}
	else if ( field.equals( resolutionField ) )
		{
		// The resolution is parsed as a length without axis scaling.
		resolution = parseLength( resolutionField,
		                          resolution );

		// Returns before the margin refresh, so a new resolution does not repaint the preview
		// here.
		return;
		}

	updateMarginFields();
	}

/**
 * Turns the margins along with the page. Starting from left 10, top 20, right 30 and bottom 40,
 * the result is left 40, top 10, right 20 and bottom 30.
 */
private void
rotateToLandscape()//---------------------------------------------------------
	{
	if ( orientation == PageFormat.LANDSCAPE )
		{
		return;
		}

	/* flip margins counterclockwise
	*/
	double savedMargin = leftMargin;

	leftMargin = bottomMargin;
	bottomMargin = rightMargin;
	rightMargin = topMargin;
	topMargin = savedMargin;

	setOrientation( PageFormat.LANDSCAPE );
	}

/**
 * Inverse of rotateToLandscape, which takes the example back to left 10, top 20, right 30 and
 * bottom 40.
 */
private void
rotateToPortrait()//---------------------------------------------------------
	{
	if ( orientation == PageFormat.PORTRAIT )
		{
		return;
		}

	/* flip margins clockwise
	*/
	double savedMargin = leftMargin;

	leftMargin = topMargin;
	topMargin = rightMargin;
	rightMargin = bottomMargin;
	bottomMargin = savedMargin;

	setOrientation( PageFormat.PORTRAIT );
	}

/**
 * Same path as closing the frame.
 */
private void
onCloseClicked()//---------------------------------------------------------
	{
	closeDialog();
	}

/**
 * Runs printDocument off the calling thread, so the print dialog and the print job do not block
 * it. The wait cursor is on for the whole run.
 */
private
void startPrintThread()//---------------------------------------------------------
	{
	context.setWaitCursor( true );

	/* build a new print thread
	*/
	printThread = new Thread()
		{
		@Override
		public final void run()
			{
			// A fixed thread name labels this thread in debug output and thread dumps.
			setName( "PageSetupThread" );

			try
				{
				if ( DebugLog.debugEnabled )
					{
					DebugLog.log( "page setup started" );
					}

				printDocument();

				if ( DebugLog.debugEnabled )
					{
					DebugLog.log( "page setup completed!" );
					}
				}
			catch ( OutOfMemoryError e )
				{
				// Out of memory gets its own message, with no exception attached.
				Dialogs.showError( PrintSetupDialog.this, Messages.getString( "PrintErrorOutOfMemory" ), null );

				return;
				}
			catch ( Throwable e )
				{
				Dialogs.showError( PrintSetupDialog.this, Messages.getString( "PrintError" ), e );

				return;
				}
			finally
				{
				// Runs on every exit path, including the returns in the catch blocks.
				context.setWaitCursor( false );
				}
			}
		};

	/* start thread
	*/
	printThread.start();
	}


/**
 * Opens the platform page dialog with the current margins, then reads the chosen format back into
 * the margin fields.
 */
private
void showPageSetupDialog()//-----------------------------------------------------------
	{
	// A page format cleared elsewhere is rebuilt from the printer default before use.
	if ( pageFormat == null )
		{
		pageFormat = printJob.defaultPage();
		}

	// The current margins are written first, so the dialog opens showing them.
	writeMarginsToPage();

	try
		{
		printing = true;
		// PrinterJob.pageDialog returns the format passed in if the user cancels, so the result
		// can be stored directly.
		pageFormat = printJob.pageDialog( pageFormat );
		}
	finally
		{
		printing = false;
		}

	// The format is read back before the fields refresh, because updateMarginFields writes the
	// fields into the page format.
	readMarginsFromPage();
	updateMarginFields();
	}

/**
 * The radio handlers below each only pass their fixed number to the matching setter.
 */
private
void setChannelsSelected()//----------------------------------------------------
	{
	setChannelType( 1 );
	}

private
void setChannelsAll()//---------------------------------------------------------
	{
	setChannelType( 0 );
	}

private
void setAreaSelection()//-------------------------------------------------------
	{
	setAreaType( 2 );
	}

private
void setAreaView()//------------------------------------------------------------
	{
	setAreaType( 1 );
	}

private
void setAreaEntire()//----------------------------------------------------------
	{
	setAreaType( 0 );
	}

/**
 * Print-type numbers as in the comment on printType.
 */
private
void setPrintTypeImageArea()//--------------------------------------------------
	{
	setPrintType( 2 );
	}

private
void setPrintTypeWindow()//-----------------------------------------------------
	{
	setPrintType( 1 );
	}

private
void setPrintTypeCurrentView()//------------------------------------------------
	{
	setPrintType( 0 );
	}

private
void setPrintTypeAnnotationOverview()//-----------------------------------------
	{
	setPrintType( 3 );
	}

private
void setPrintTypeAllPages()//---------------------------------------------------
	{
	setPrintType( 4 );
	}


// Variables declaration
private javax.swing.JRadioButton areaEntireRadio;
private javax.swing.JRadioButton areaSelectionRadio;
private javax.swing.JRadioButton areaViewRadio;
private javax.swing.ButtonGroup areaGroup;
private javax.swing.JLabel bottomLabel;
private javax.swing.JButton closeButton;
private javax.swing.JRadioButton channelsAllRadio;
private javax.swing.ButtonGroup channelGroup;
private javax.swing.JLabel channelsLabel;
private javax.swing.JRadioButton channelsSelectedRadio;
private javax.swing.JRadioButton landscapeRadio;
private javax.swing.JLabel leftLabel;
private javax.swing.JLabel magnificationLabel;
private javax.swing.JLabel percentLabel;
private javax.swing.JButton pageSetupButton;
private javax.swing.JRadioButton portraitRadio;
private javax.swing.JButton printButton;
private javax.swing.JLabel printAreaLabel;
private javax.swing.JCheckBox resizeCheck;
private javax.swing.JLabel resolutionLabel;
private javax.swing.JLabel rightLabel;
private javax.swing.JRadioButton typeAllPagesRadio;
private javax.swing.JRadioButton typeAnnotationOverviewRadio;
private javax.swing.JRadioButton typeCurrentViewRadio;
private javax.swing.JRadioButton typeCurrentWindowRadio;
private javax.swing.JRadioButton typeImageAreaRadio;
private javax.swing.ButtonGroup typeGroup;
private javax.swing.JLabel topLabel;
private javax.swing.JLabel orientationLabel;
private javax.swing.JLabel orientationSpacerLabel;
private javax.swing.ButtonGroup orientationGroup;
/**
 * Their text is the current length unit name; setupPreviewLayout rewrites it when the unit
 * changes.
 */
private javax.swing.JCheckBox topMarginCheck;
private javax.swing.JCheckBox bottomMarginCheck;
private javax.swing.JCheckBox rightMarginCheck;
private javax.swing.JCheckBox leftMarginCheck;
/**
 * Shows the resolution unit name, written by updateResolutionLabel.
 */
private javax.swing.JCheckBox resolutionCheck;
private javax.swing.JCheckBox allPagesCheck;
private javax.swing.JCheckBox allPagesAnnotationsCheck;
private javax.swing.JCheckBox annotationsSplitCheck;
private javax.swing.JLabel spacerLabel;
private javax.swing.JLabel spacerLabel2;
private javax.swing.JPanel annotationsPanel;
private javax.swing.JPanel bottomMarginPanel;
private javax.swing.JPanel buttonPanel;
private javax.swing.JPanel leftMarginPanel;
private javax.swing.JPanel mainPanel;
private javax.swing.JPanel marginsCenterPanel;
private javax.swing.JPanel marginsPanel;
private javax.swing.JPanel pageSetupPanel;
private javax.swing.JPanel parametersPanel;
private javax.swing.JPanel previewHolder;
private javax.swing.JPanel orientationPanel;
private javax.swing.JPanel printTypePanel;
private javax.swing.JPanel rightMarginPanel;
private javax.swing.JPanel topMarginPanel;
private com.valvonex.bitmapview.client.SelectOnFocusTextField magnificationField;
private com.valvonex.bitmapview.client.SelectOnFocusTextField bottomMarginField;
private com.valvonex.bitmapview.client.SelectOnFocusTextField leftMarginField;
private com.valvonex.bitmapview.client.SelectOnFocusTextField rightMarginField;
private com.valvonex.bitmapview.client.SelectOnFocusTextField resolutionField;
private com.valvonex.bitmapview.client.SelectOnFocusTextField topMarginField;
// End of variables declaration

final
boolean hasAnnotationViews()
	{
	/* check if we have any views
	*/
	Vector annotations;

	// A null list and an empty list both count as no annotation views.
	if ( ( annotations = context.getVisibleAnnotations( true, false, false ) ) == null || annotations.size() <= 0 )
		{
		return ( false );
		}
	else
		{
		return ( true );
		}
	}

/**
 * Page content here means the context reports the current page as marked.
 */
private
boolean hasPageContent()
	{
	return ( context.isCurrentPageMarked() );
	}

/**
 * Selects the whole text so the user can type over a rejected value.
 */
private static
void selectAllText( JTextField field )
	{
	field.setSelectionStart( 0 );
	field.setSelectionEnd( field.getText().length() );
	}

/**
 * Parses one field in one of three modes: a length scaled by the axis resolution, a plain length,
 * or a plain double. Any failure keeps currentValue, so a bad entry never changes the stored
 * value.
 */
private
double parseField( JTextField field, double currentValue, boolean use_units,
		   boolean parse_length, boolean horizontal )
	{
	try
		{
		if ( use_units )
			{
			currentValue = formatter.parseLengthScaled( field.getText(),
								    getAxisResolution( horizontal ) );
			}
		else
			{
			if ( parse_length )
				{
				currentValue = formatter.parseLength( field.getText() );
				}
			else
				{
				currentValue = Double.parseDouble( field.getText() );
				}
			}
		}
	catch ( Exception e )
		{
		// Focus goes back to the bad field, its text is selected, and one message is shown. The
		// flag blocks a second message while the first is open.
		if ( !formatErrorShown )
			{
			formatErrorShown = true;

			field.requestFocus();
			selectAllText( field );

			Dialogs.showMessage( this, Messages.getString( "PrintErrorFloatingPointNumber" ), Messages.getString( "ErrorTitle" ), 2 );

			// Cleared after the message returns, so a later bad entry shows its own message.
			formatErrorShown = false;
			}
		}

	return ( currentValue );
	}

/**
 * Resolution parsing: formatter length syntax, no axis scaling.
 */
private
double parseLength( JTextField field, double currentValue )
	{
	return ( parseField( field, currentValue, false, true, false ) );
	}

/**
 * Margin parsing, scaled by the resolution of the given axis.
 */
private
double parseLengthWithUnit( JTextField field, double currentValue, boolean horizontal )
	{
	return ( parseField( field, currentValue, true, false, horizontal ) );
	}

/**
 * Magnification parsing with Double.parseDouble.
 */
private
double parsePlainDouble( JTextField field, double currentValue )
	{
	return ( parseField( field, currentValue, false, false, false ) );
	}

/**
 * Chooses the document resolution for an axis, and swaps the axes when the page layout is
 * landscape. In portrait, horizontal true gives resX; in landscape, horizontal true gives resY.
 */
private
double getAxisResolution( boolean horizontal )
	{
	BitmapSettings total = document.getBitmapSettings();

	if ( horizontal != document.pageLayout.isLandscape() )
		{
		return ( total.resX );
		}
	else
		{
		return ( total.resY );
		}
	}

/**
 * Changes the print type. A full visibility pass runs only when the change enters or leaves the
 * annotation overview or all-pages. A change from 0 to 2 only calls updateControls; a change from
 * 2 to 3 re-runs updateVisibility.
 */
private
void setPrintType( int printType )
	{
	boolean oldAnnotationOverviewFlag;
	boolean newAnnotationOverviewFlag;
	boolean oldAllPagesFlag;
	boolean newAllPagesFlag;

	boolean requestRebuild = false;

	oldAnnotationOverviewFlag = ( this.printType == 3 );

	newAnnotationOverviewFlag = ( printType == 3 );

	oldAllPagesFlag = ( this.printType == 4 );

	newAllPagesFlag = ( printType == 4 );

	if ( oldAnnotationOverviewFlag != newAnnotationOverviewFlag ||
	     oldAllPagesFlag != newAllPagesFlag )
		{
		requestRebuild = true;
		}

	this.printType = printType;

	// A false result from updateVisibility means nothing repainted yet, so the preview is
	// repainted here.
	if ( requestRebuild )
		{
		if ( !updateVisibility() )
			{
			previewPanel.repaint();
			}
		}
	else
		{
		updateControls();
		}
	}

/**
 * The area type is stored right away, because saveSettings does not write it. The margin refresh
 * then repaints the preview for the new area.
 */
private
void setAreaType( int areaType )
	{
	this.areaType = areaType;
	settings.putInt( 86, areaType );

	updateMarginFields();
	}

/**
 * Stored at once like the area type; no repaint is triggered here.
 */
private
void setChannelType( int channelType )
	{
	this.channelType = channelType;
	settings.putInt( 87, channelType );
	}

/**
 * Callers swap the margins before calling this, so the refresh writes the rotated margins and the
 * new orientation into the page format together.
 */
private
void setOrientation( int orientation )
	{
	this.orientation = orientation;

	updateMarginFields();
	}

/**
 * Writes the margins into the page format, installs a Pageable built on a clone of it, shows the
 * platform print dialog and prints if the user accepts. A cancelled dialog prints nothing and
 * still returns true.
 */
private
boolean printDocument()
	throws Exception
	{
	if ( DebugLog.debugEnabled )
		{
		DebugLog.log( "doPrint: start" );
		}

	// A missing page format is replaced by the one the user picks in a page dialog.
	if ( pageFormat == null )
		{
		pageFormat = printJob.pageDialog( printJob.defaultPage() );
		}

	writeMarginsToPage();

	final PageFormat format;

	// The job gets its own copy, so edits to the dialog's format during printing do not change the
	// running job.
	format = ( PageFormat )pageFormat.clone();

	// Sets a fixed job name on the print job.
	printJob.setJobName( "Acme Proofer" );

	// Every page uses the same format and the same Printable. With an unknown page count, the job
	// runs until the Printable reports that no page exists.
	printJob.setPageable(
		new Pageable()
		{
		private PageFormat requestFormat = format;
		// The Printable is built with this Pageable and the dialog.
		private Printable printable =
			new DrawingContext( this, PrintSetupDialog.this );

		public final
		int getNumberOfPages()
			{
			return ( Pageable.UNKNOWN_NUMBER_OF_PAGES );
			}

		public final
		PageFormat getPageFormat( int pageIndex )
			{
			// validatePage adjusts the requested format to what the chosen printer supports, on
			// each call.
			return ( printJob.validatePage( requestFormat ) );
			}

		public final
		Printable getPrintable( int pageIndex )
			{
			return ( printable );
			}
		} );

	if ( DebugLog.debugEnabled )
		{
		DebugLog.log( "doPrint: printDialog" );
		}

	try
		{
		// The static flag stays set for the whole dialog and print run, and is reset in finally.
		printing = true;

		if ( printJob.printDialog() )
			{
			if ( DebugLog.debugEnabled )
				{
				DebugLog.log( "print started" );
				}

			// For the multi-page types this moves the context to the first page before the job
			// starts; the boolean result is not used here.
			getPrintRange( true );
			printJob.print();

			if ( DebugLog.debugEnabled )
				{
				DebugLog.log( "print completed!" );
				}

			// Refreshes the margin fields and preview after a completed print.
			updateMarginFields();
			}
		}
	finally
		{
		printing = false;
		}

	return ( true );
	}

/**
 * Builds the print request from the document settings and the current view. It returns null when
 * either is missing. The area choice limits position and size, the channel choice may copy the
 * view's color mask, and the view's negation is always kept.
 */
final
BitmapSettings buildPrintRequest()
	{
	/* copy the document settings and the current view
	*/
	BitmapSettings printSettings = document.getBitmapSettings().copy( ( Vector )null );
	BitmapSettings viewSettings = document.getCurrentSettings();

	// Callers treat null as nothing to print; the preview returns early on it.
	if ( printSettings == null || viewSettings == null )
		{
		return ( null );
		}

	/* limit to window or selection if requested
	*/
	switch ( areaType )
		{
		// The current view supplies the position, size and resolution.
		case 1:
			printSettings.posX = viewSettings.posX;
			printSettings.posY = viewSettings.posY;
			printSettings.sizeX = viewSettings.sizeX;
			printSettings.sizeY = viewSettings.sizeY;

			printSettings.resX = viewSettings.resX;
			printSettings.resY = viewSettings.resY;
			break;

		// A selection replaces only the position and size; the document's resolution is kept.
		// Without a selection the request stays the whole image.
		case 2:
			if ( document.hasSelection() )
				{
				Bounds selectionBounds = document.getSelectionBounds( false );

				printSettings.posX = selectionBounds.getMinX();
				printSettings.posY = selectionBounds.getMinY();

				printSettings.sizeX = selectionBounds.getWidth();
				printSettings.sizeY = selectionBounds.getHeight();
				}
			break;
		}

	/* set up correct color plane
	*/
	switch ( channelType )
		{
		case 0:
			break;

		// Selected channels take the view's color mask; all channels keep the document's mask.
		case 1:
			printSettings.colorMask = viewSettings.colorMask;
			break;
		}

	/* keep the view's negation
	*/
	printSettings.negate = viewSettings.negate;

	return ( printSettings );
	}

/**
 * Moves the context to the first page, or to the next page, that a multi-page print should cover.
 * It returns what the context reports, and false whenever no page range applies.
 */
private
boolean getPrintRange( boolean doFirstPage )
	{
	/* check range of pages
	*/
	if ( hasPageContent() &&
	     ( allPagesChecked ||
	       allPagesAnnotationsChecked ||
	       printType != 3 ) )
		{
		// Only the annotation overview and all-pages types walk pages. For the overview this needs
		// one of the all-pages checkboxes, because printType != 3 is then false.
		if ( printType == 3 ||
		     printType == 4 )
			{
			boolean onlyAnnotationsPages = false;

			// The overview limits itself to annotated pages unless all pages were asked for. For
			// example, with type 3, allPagesAnnotationsChecked true and allPagesChecked false, the
			// flag is true.
			if ( printType != 4 )
				{
				if ( !allPagesChecked )
					{
					onlyAnnotationsPages = true;
					}
				}

			if ( doFirstPage )
				{
				return ( context.goToFirstPage( onlyAnnotationsPages ) );
				}
			else
				{
				return ( context.goToNextPage( onlyAnnotationsPages ) );
				}
			}
		}

	// Other types, or missing page content, print only the current page.
	return ( false );
	}

}
