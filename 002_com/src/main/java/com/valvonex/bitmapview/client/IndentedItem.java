package com.valvonex.bitmapview.client;

import java.awt.Color;

import com.valvonex.bitmapview.client.esvg.Styled;

/**
 * A row of the layer tables: a layer, or a print type entry, shown indented by its depth.
 */
public class IndentedItem extends LayerItem implements Styled
{
	/**
	 * Nesting depth, 0 for a top-level row.
	 */
	public int depth;

	/**
	 * Visibility of the row.
	 */
	public boolean selected;

	/**
	 * Group key of a print type entry, null for a layer row.
	 */
	private String linkTarget = null;

	/**
	 * Row for a layer.
	 */
	public IndentedItem(LayerItem item, int depth)
	{
		super(item);
		this.depth = depth;
		this.selected = item.enabled;
	}

	/**
	 * Row for a print type group (depth 0) or a print type within its group (depth 1).
	 */
	public IndentedItem(String name, String description, String tooltip, int depth, boolean selected)
	{
		super(name, description, tooltip);
		this.depth = depth;
		this.selected = selected;
		this.linkTarget = description;
	}

	/*
	 * Pretty printable value for UI representation, indented by the depth
	 */
	@Override
	public String getLabel()
	{
		String text;
		if (linkTarget == null)
			text = name;
		else
			text = (depth == 0 ? getDescription() : getTooltip());

		StringBuilder label = new StringBuilder();
		for (int i = 0; i < depth; i++)
			label.append("    ");
		return label.append(text == null ? "" : text).toString();
	}

	/**
	 * True for a layer that belongs to a print type.
	 */
	public boolean hasDetails()
	{
		return !getDescription().isEmpty() || !getTooltip().isEmpty();
	}

	@Override
	public void setVisible(boolean value)
	{
		selected = value;
	}

	@Override
	public boolean isVisible()
	{
		return selected;
	}

	@Override
	public Color getColor()
	{
		return getDefaultColor();
	}

	/**
	 * A print type group row, which its print type rows follow.
	 */
	@Override
	public boolean isHighlighted()
	{
		return linkTarget != null && depth == 0;
	}

	/**
	 * A print type row within its group.
	 */
	@Override
	public boolean isLocked()
	{
		return linkTarget != null && depth > 0;
	}

	@Override
	public String getLinkTarget()
	{
		return linkTarget;
	}
}
