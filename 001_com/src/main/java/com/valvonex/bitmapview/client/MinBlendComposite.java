package com.valvonex.bitmapview.client;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.CompositeContext;
import java.awt.RenderingHints;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 *
 * Composite that darkens each color channel of the destination by the source,
 * weighted with the source alpha. Handles rasters with a byte or int transfer
 * type and falls back to AlphaComposite.SrcOver otherwise.
 *
 */
public final class MinBlendComposite implements Composite
{
	// Shared context for Rasters with an int transfer type.
	private static CompositeContext intContext;

	// Shared context for Rasters with a byte transfer type.
	private static CompositeContext byteContext;

	static private Composite instance;

	/**
	 * Returns the singular instance of this composition mode.
	 */
	static private Composite getInstance()
	{
		if (instance == null)
			instance = new MinBlendComposite();
		return instance;
	}

	@Override
	public final CompositeContext createContext(ColorModel srcColorModel, ColorModel dstColorModel, RenderingHints hints)
	{
		final int transferType = dstColorModel.getTransferType();

		if (transferType == DataBuffer.TYPE_INT)
		{
			// Contexts are shared by all instances; they keep no state between calls because the
			// pixel buffers are local to compose.
			if (intContext == null)
			{
				intContext = new CompositeContext()
				{
					@Override
					public void dispose()
					{
						// nothing.
					}

					@Override
					public void compose(Raster src, Raster dst, WritableRaster out)
					{
						int[] srcPixels = { 0, 0, 0, 0 };
						int[] dstPixels = { 0, 0, 0, 0 };

						for (int y = out.getMinY(); y < out.getMinY() + out.getHeight(); ++y)
						{
							for (int x = out.getMinX(); x < out.getMinX() + out.getWidth(); ++x)
							{
								src.getPixel(x, y, srcPixels);
								dst.getPixel(x, y, dstPixels);

								// Pack the destination alpha and the three blended channels into a single int.
								int val = dstPixels[3];
								for (int i = 0; i < 3; i++)
								{
									// The source is weighted by its alpha: s=0, a=255 gives 0;
									// s=0, a=128 gives 255-128=127; a=0 gives 255, so the
									// destination stays.
									int v = 255 - (((255 - srcPixels[i]) * srcPixels[3]) / 255);
									v = Math.min(v,dstPixels[i]);
									// Bands 0..2 are shifted in after alpha, e.g. A=0xFF, R=0x10,
									// G=0x20, B=0x30 gives 0xFF102030.
									val = (val << 8) + v;
								}
								dstPixels[0] = val;

								// With an int transfer type, only element 0 holds the packed
								// pixel.
								out.setDataElements(x, y, dstPixels);
							}
						}
					}
				};
			}
			return intContext;
		}
		else if (transferType == DataBuffer.TYPE_BYTE)
		{
			if (byteContext == null)
			{
				byteContext = new CompositeContext()
				{
					@Override
					public void dispose()
					{
						// nothing.
					}

					@Override
					public void compose(Raster src, Raster dst, WritableRaster out)
					{
						int[] srcPixels = { 0, 0, 0, 0 };
						int[] dstPixels = { 0, 0, 0, 0 };
						// Four elements, so the destination is expected to have three color bands
						// and alpha.
						byte[] outPixels = { 0, 0, 0, 0 };

						for (int y = out.getMinY(); y < out.getMinY() + out.getHeight(); ++y)
						{
							for (int x = out.getMinX(); x < out.getMinX() + out.getWidth(); ++x)
							{
								src.getPixel(x, y, srcPixels);
								dst.getPixel(x, y, dstPixels);

								for (int i = 0; i < 3; i++)
								{
									int v = 255 - (((255 - srcPixels[i]) * srcPixels[3]) / 255);
									outPixels[i] = (byte)Math.min(v,dstPixels[i]);
								}
								// Destination alpha is kept, as in the int path.
								outPixels[3] = (byte)dstPixels[3];

								out.setDataElements(x, y, outPixels);
							}
						}
					}
				};
			}
			return byteContext;
		}

		// fallback.
		return AlphaComposite.SrcOver.createContext(srcColorModel, dstColorModel, hints);
	}
}
