package com.valvonex.bitmapview.client;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.util.Vector;

import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;

/**
 * Desktop of the main window: tiles its document frames, the composite frame first.
 */
final class FrameLayoutPane extends JDesktopPane
{
	private MainWindow2 owner;

	FrameLayoutPane(MainWindow2 owner)
	{
		this.owner = owner;
	}

	private void layoutFrames(Vector frames, int mode, Dimension d, boolean reorder)
	{
		int count = frames.size();
		int x = 0;
		int y = 0;
		int w = d.width;
		int h = d.height;

		if (reorder)
		{
			// frame 0 is the composite; the others are grouped by their window index
			int countLeft = 1;
			int countCenter = 0;
			int countRight = 0;
			Vector leftFrames = new Vector();
			Vector centerFrames = new Vector();
			Vector rightFrames = new Vector();

			for (int i = 1; i < frames.size(); ++i)
			{
				DocumentFrame frame = (DocumentFrame) frames.get(i);
				int windowIndex;

				if ((windowIndex = frame.getZoomPercent()) < 0)
				{
					++countLeft;
					leftFrames.add(frame);
				}
				else if (windowIndex < 100)
				{
					centerFrames.add(frame);
					++countCenter;
				}
				else
				{
					rightFrames.add(frame);
					frame.setPageNumber(DiffModeBar.loadSubMode(owner.session.settings));
					++countRight;
				}
			}

			if (countLeft < count)
			{
				leftFrames.add(0, frames.get(0));
				int bound = Math.max(countLeft, Math.max(countCenter, frames.size() - countLeft - countCenter));
				boolean twoPage = owner.showTitles;
				int cols = twoPage ? 3 : 2;

				switch (owner.activeIndex)
				{
				case 0:
					if (mode != 1 && mode != 2)
					{
						mode = 3;
						h /= cols;
						tileFrames(leftFrames, 3, 0, 0, w / bound * countLeft, h);
						y = h;
						if (twoPage)
						{
							tileFrames(centerFrames, 3, 0, y, w / bound * countCenter, h);
							y += h;
							w = w / bound * (count - countLeft - countCenter);
						}
						else
						{
							w = w / bound * (count - countLeft - countRight);
						}
					}
					else
					{
						mode = 2;
						w /= cols;
						tileFrames(leftFrames, 2, 0, 0, w, h / bound * countLeft);
						x = w;
						if (twoPage)
						{
							tileFrames(centerFrames, 2, x, 0, w, h / bound * countCenter);
							x += w;
							h = h / bound * (count - countLeft - countCenter);
						}
						else
						{
							h = h / bound * (count - countLeft - countRight);
						}
					}
					break;
				case 1:
					if (mode == 2)
					{
						mode = 2;
						tileFrames(leftFrames, 2, 0, 0, w, h / cols / bound * countLeft);
						y = h / cols;
						if (twoPage)
						{
							tileFrames(centerFrames, 2, 0, y, w, h / cols / bound * countCenter);
							y += h / cols;
							h = h / cols / bound * (count - countLeft - countCenter);
						}
						else
						{
							h = h / cols / bound * (count - countLeft - countRight);
						}
					}
					else
					{
						mode = 3;
						h /= cols;
						tileFrames(leftFrames, 3, 0, 0, w / bound * countLeft, h);
						y = h;
						if (twoPage)
						{
							tileFrames(centerFrames, 3, 0, y, w / bound * countCenter, h);
							y += h;
							w = w / bound * (count - countLeft - countCenter);
						}
						else
						{
							w = w / bound * (count - countLeft - countRight);
						}
					}
					break;
				case 2:
					if (mode != 1 && mode != 2)
					{
						mode = 3;
						tileFrames(leftFrames, 3, 0, 0, w / cols / bound * countLeft, h);
						x = w / cols;
						if (twoPage)
						{
							tileFrames(centerFrames, 3, x, 0, w / cols / bound * countCenter, h);
							x += w / cols;
							w = w / cols / bound * (count - countLeft - countCenter);
						}
						else
						{
							w = w / cols / bound * (count - countLeft - countRight);
						}
					}
					else
					{
						mode = 2;
						w /= cols;
						tileFrames(leftFrames, 2, 0, 0, w, h / bound * countLeft);
						x = w;
						if (twoPage)
						{
							tileFrames(centerFrames, 2, x, 0, w, h / bound * countCenter);
							x += w;
							h = h / bound * (count - countLeft - countCenter);
						}
						else
						{
							h = h / bound * (count - countLeft - countRight);
						}
					}
					break;
				default:
					break;
				}

				frames = twoPage ? rightFrames : centerFrames;
			}
		}

		if (mode == 0 && owner.activeIndex >= 0)
		{
			mode = owner.activeIndex + 1;
		}

		tileFrames(frames, mode, x, y, w, h);
	}

	private static void tileFrames(Vector frames, int mode, int x, int y, int w, int h)
	{
		int count = frames.size();
		JInternalFrame f;

		switch (mode)
		{
		case 0:
		case 1:
			// grid following the aspect ratio, then the neighbour grid with the fewest empty cells
			int cols = count;
			int rows = 1;
			if (count > 1)
			{
				cols = (int) Math.round(Math.sqrt((double) count * (double) w / (double) h));
				if (cols < 1)
				{
					cols = 1;
				}
				rows = (count + cols - 1) / cols;
				cols = (count + rows - 1) / rows;
				int space = cols * rows - count;
				if (cols > 1 && rows > 1 && space > 0)
				{
					int cols2 = cols + 1;
					int rows2 = (count + cols2 - 1) / cols2;
					int extra2 = cols2 * rows2 - count;
					int cols3 = rows + 1;
					int rows3 = (count + cols3 - 1) / cols3;
					int extra3 = cols3 * rows3 - count;
					if (Math.min(extra2, extra3) < space)
					{
						cols = extra2 <= extra3 ? cols2 : rows3;
						rows = extra2 <= extra3 ? rows2 : cols3;
					}
				}
			}

			int left = x;
			for (int i = 0; i < count; ++i)
			{
				f = (JInternalFrame) frames.get(i);
				f.setLocation(x, y);
				f.setSize(w / cols, h / rows);
				x += w / cols;
				if (i % cols == cols - 1)
				{
					y += h / rows;
					x = left;
				}
			}
			return;
		case 2:
			for (int i = 0; i < count; ++i)
			{
				f = (JInternalFrame) frames.get(i);
				f.setLocation(x, y);
				f.setSize(w, h / count);
				y += h / count;
			}
			break;
		case 3:
			for (int i = 0; i < count; ++i)
			{
				f = (JInternalFrame) frames.get(i);
				f.setLocation(x, y);
				f.setSize(w / count, h);
				x += w / count;
			}
			return;
		default:
			break;
		}
	}

	@Override
	public final void doLayout()
	{
		setBackground(Color.white);
		Dimension d = getSize();

		if (owner.internalFrames.size() > 0)
		{
			Vector orderedFrames = new Vector();
			orderedFrames.add(owner.internalFrames.get(0));

			// visible frames sorted by window index behind the composite frame
			for (int i = 1; i < owner.internalFrames.size(); ++i)
			{
				DocumentFrame frame;

				if ((frame = (DocumentFrame) owner.internalFrames.get(i)).isVisible())
				{
					int windowIndex = frame.getZoomPercent();
					int idx;

					for (idx = 1; idx < orderedFrames.size() && windowIndex >= ((DocumentFrame) orderedFrames.get(idx)).getZoomPercent(); ++idx)
					{
					}
					orderedFrames.add(idx, frame);
				}
			}

			boolean spread = owner.isCompositeMode() && owner.hasMultiplePages();

			layoutFrames(orderedFrames, owner.selectionCount, d, spread);
		}
		else
		{
			owner.overview.setSize(d);
		}

		super.doLayout();
		repaint();
	}

	@Override
	public final void paint(Graphics g)
	{
		try
		{
			owner.session.swapLookAndFeel();
			super.paint(g);
		}
		finally
		{
			owner.session.restoreLookAndFeel();
		}
	}
}
