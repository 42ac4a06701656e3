/*
 * A toggle button that acts as a collapsible section header. Its selected state shows or hides a
 * fixed set of components, and its icon switches between a forward arrow and a down arrow. Every
 * setSelected call applies visibility again, and clicks reach the panel through a
 * RefreshActionListener.
 */
package com.valvonex.bitmapview.client;

import java.awt.Color;
import java.awt.Insets;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.plaf.ButtonUI;

import com.valvonex.core.UiUtils;

public final class SectionPanel extends JToggleButton
{
    /**
     * Shared with ColorToggleButtonUI, which paints the selected state in this same color.
     */
    static final Color baseColor = new Color(FontCatalog.backgroundColor().getRGB());
    private ButtonUI buttonUi = new ColorToggleButtonUI(this);
    private static ImageIcon downIcon = null;
    private static ImageIcon forwardIcon = null;
    private JComponent[] subComponents;

    public SectionPanel()
    {
        this(false);
    }
    private SectionPanel(boolean checkedPanel)
    {
        // This runs before subComponents is set, so updateVisibility finds null and does nothing
        // yet.
        this.setSelected(checkedPanel);
        this.setMargin(new Insets(0,0,0,0));
        this.setFocusable(false);
		this.setBorderPainted(false);
		this.setFocusPainted(false);

		// The icons are loaded once and shared by all instances through static fields.
		if (SectionPanel.downIcon == null)
			SectionPanel.downIcon = UiUtils.loadIcon("Down16.gif", this);
		if (SectionPanel.forwardIcon == null)
			SectionPanel.forwardIcon = UiUtils.loadIcon("Forward16.gif", this);

        this.setIcon(SectionPanel.forwardIcon);
        this.setSelectedIcon(SectionPanel.downIcon);
        this.setUI(this.buttonUi);
        this.setBackground(baseColor);
    }

    public SectionPanel(boolean isChecked, String label, JComponent[] panelComponents)
    {
        this(isChecked);
        this.subComponents = panelComponents;

		this.setHorizontalAlignment(SwingConstants.LEFT);
		this.setText(null);
		this.setToolTipText(null);
		this.addActionListener(new RefreshActionListener(this));
		// Called again once subComponents is set, so the starting state reaches the components.
		this.updateVisibility();
    }

	final void updateVisibility()
	{
        boolean visible = this.isSelected();

		if (this.subComponents != null)
		{
			for(int i = 0; i < this.subComponents.length; i++)
				this.subComponents[i].setVisible(visible);
		}
	}

	public final void setSelected(boolean newValue)
	{
		super.setSelected(newValue);
		this.updateVisibility();
	}
}
