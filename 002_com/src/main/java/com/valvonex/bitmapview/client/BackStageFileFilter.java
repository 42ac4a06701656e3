package com.valvonex.bitmapview.client;

import java.io.File;

import javax.swing.filechooser.FileFilter;

import com.valvonex.core.Messages;

/**
 * File filter accepting directories and files that have a matching
 * directory in a sibling ".view" directory
 */
public final class BackStageFileFilter extends FileFilter
{
    private String description = null;

    public BackStageFileFilter()
    {

    }
    
    
    private BackStageFileFilter(String d)
    {
    	this();
        if (d != null)
        {
            description = d;
        }
    }

    @Override
    public final boolean accept(File f)
    {
        if (f != null)
        {
            String fileName = f.getName();

            // Hidden files are not in the filter
            if (fileName.startsWith("."))
            {
            	return false;
            }
            
            // All other directories are accepted so the chooser can still navigate.
            if (f.isDirectory())
            {
            	return true;
            }

            // Target files are only those with a directory in the parent
            // directory called ".view"
            String parent = f.getParent() + File.separator + ".view" + File.separator + f.getName();
            // Example: /docs/a.tif is accepted only if /docs/.view/a.tif exists and is a
            // directory.
            File testDir = new File(parent);
            if (testDir.exists() && testDir.isDirectory())
            {
                return true;
            }
        }

        return false;
    }

    @Override
    public final String getDescription()
    {
        // Loaded on first use and then cached. After setDescription(null), the next call loads it
        // again.
        if (description == null)
        {
        	description = Messages.getMessage("FileBackStage");
        }
        return description;
    }

    public final void setDescription(String d)
    {
        description = d;
    }
}
