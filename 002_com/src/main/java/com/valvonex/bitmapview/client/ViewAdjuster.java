/*
 * Base class of empty hooks: every method does nothing, so a subclass overrides only the overloads
 * it needs. The checked exceptions declared here let overrides throw them, and callers must handle
 * them even on a plain instance.
 */
package com.valvonex.bitmapview.client;

import java.awt.Color;
import java.beans.PropertyVetoException;
import java.io.IOException;
import java.net.URISyntaxException;

import com.valvonex.core.DoubleRect;
import com.valvonex.core.MessageException;

public class ViewAdjuster
{
	/**
	 * The only overload without parameters; it declares fewer exceptions than most, so an override
	 * cannot add checked exceptions such as URISyntaxException.
	 */
	public void apply() throws MessageException, IOException, InterruptedException	{}
	/**
	 * This overload, and those for long, int pairs and setFlag, declare no checked exceptions, so
	 * their overrides cannot throw any.
	 */
	public void apply(ImageSource item)
	{
	}
	public void close()
	{
	}
	/**
	 * Chosen only for long arguments: apply(5) binds to apply(int) and apply(5L) to this one, so
	 * overriding the wrong overload means it is never called.
	 */
	public void apply(long value)
	{
	}
	public void apply(ViewTransform rs) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
	}

	public void apply(boolean button1Released, boolean movingMouse, boolean mouseMoved, boolean force, boolean showFeedback)
		throws MessageException, IOException, InterruptedException, URISyntaxException
	{
	}
	/**
	 * apply(Color[]) and apply(Color) are separate overloads; passing a single colour never
	 * reaches this one.
	 */
	public void apply(Color[] colors) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
	}

	public void reset() throws MessageException, IOException, InterruptedException, URISyntaxException
	{
	}
	
	public void setActive(boolean active) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
	}
	public void setLevel(int itemNo) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
	}
	/**
	 * Unlike setLevel, this also declares PropertyVetoException, as do setZoom and setPosition.
	 */
	public void setIndex(int itemNo) throws MessageException, PropertyVetoException, IOException, InterruptedException, URISyntaxException
	{
	}
	public void apply(int itemNo, boolean checked, boolean skipLabel) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
	}
	public void apply(boolean autoUpdate, Color bgColor, Color txtColor) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
	}

	public void apply(PageMargins margins) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
	}
	public void apply(boolean autoUpdate, int interval, Color foreground, Color background) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
	}

	public void apply(Color workspaceColor) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
	}

	public void setFlag(boolean flag)
	{
	}

	public void apply(boolean enabled) throws MessageException, PropertyVetoException, IOException, InterruptedException, URISyntaxException
	{
	}

	public void apply(ViewState adv) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
	}
	/**
	 * apply(3, 4) binds to apply(int, int) below rather than to this one; a double second argument
	 * is needed to reach it.
	 */
	public void apply(int flag, double gcr) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
	}
	public void apply(int colorMode, int dpi, int cellSize) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
	}
	public void apply(int value) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
	}

	public void setZoom(int zoom) throws PropertyVetoException
	{
	}
	public void setPosition(int position) throws PropertyVetoException
	{
	}
	public void setScale(int scale) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
	}
	public void setSize(int size)
	{
	}

	public void setVisible(boolean visible) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
	}
	public void apply(int direction, int value)
	{
	}
	public void apply(boolean snapDimensions, boolean snapTransforms, boolean referenceMode, Color color, DoubleRect workspace) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
	}
}
