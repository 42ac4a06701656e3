/*
 * A checkbox that cannot take focus and shows an empty icon. When selected it shows an eye icon,
 * which is reloaded on every query. The eye-light image is used when the private checked flag is
 * true.
 */
package com.valvonex.bitmapview.client;

import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JCheckBox;

import com.valvonex.core.UiUtils;

public final class EyeCheckBox extends JCheckBox
{
    private boolean selected = false;

	public EyeCheckBox()
	{
        this.setIcon(UiUtils.loadIcon("empty.gif", this));
        this.setMargin(new Insets(0,0,0,0));
		this.setFocusable(false);
	}

	private boolean isChecked()
	{
		return selected;
	}
	private void setChecked(boolean newValue)
	{
		this.selected = newValue;
	}

	public final Icon getSelectedIcon()
	{
        return UiUtils.loadIcon(this.isChecked() ? "eye-light.png" : "eye.gif", this);
	}
}
