package com.valvonex.common;

import java.awt.Frame;

import javax.swing.JDialog;

/**
 * An undecorated window shown centred over its owner, as used for splash screens.
 */
public class SimpleDialog extends JDialog
{
    public SimpleDialog(Frame owner)
    {
        super(owner);
        setUndecorated(true);
    }

    @Override
    public void setVisible(boolean visible)
    {
        if (visible)
        {
            setLocationRelativeTo(getOwner());
        }
        super.setVisible(visible);
    }
}
