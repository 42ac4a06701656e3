package com.valvonex.bitmapview.client;

/**
 * Key/label pair; displayed as its label.
 */
public final class KeyValueItem 
{

	public String key;
	public String label;
	
	public KeyValueItem(String key, String label)
	{
		this.key = key;
		this.label = label;
	}
	
	@Override
	public final String toString()
	{
		return label;
	}
	
	/**
	 * A null key and "-1" both count as unassigned and equal each other. The label is ignored, and
	 * null or other types return false.
	 */
	@Override
	public final boolean equals(Object o)
	{
		if (o instanceof KeyValueItem)
		{
			KeyValueItem k = (KeyValueItem) o;
			
			// Equality Test for keys, where "-1" or null is equivalent to "unassigned"
			if (key == null || "-1".equals(key))
			{
				if (k.key == null || "-1".equals(k.key))
				{
					return true;
				}
				else
				{
					return false;
				}
			}
			else
			if (!key.equals(k.key))
			{
				return false;
			}

			return true;
		}
		else
		{
			return false;
		}
	}
}
