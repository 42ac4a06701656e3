package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Messages;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Accepts directories and files that have a folder of the same name in a
 * ".view" subfolder.
 */
public final class ViewFolderFilter extends FileFilter {

	/**
	 * the description
	 */
	private String description = null;

	/**
	 * Constructs the <code>ViewFolderFilter</code>.
	 */
	public ViewFolderFilter() {
	}

	/**
	 * Constructs the <code>ViewFolderFilter</code>.
	 *  
	 * @param description the description.
	 */
	private ViewFolderFilter(final String description) {
		this();

		if (description != null) {
			setDescription(description);
		}
	}

	// Accept all directories
	// Accept all files that have a matching folder in the .view subfolder
	@Override
	public final boolean accept(final File file) {

		if (file != null) {
			// Names starting with a dot are rejected first, so the .view folder itself is never
			// listed.
			if (file.getName().startsWith(".")) return false;
			if (file.isDirectory()) return true;

			// check name of a .view subfolder

			final String vewname = file.getParent() + File.separator + ".view"
					+ File.separator + file.getName();

			// A file named foo in a directory is accepted only if that directory holds .view/foo
			// as a directory.
			final File f = new File(vewname);

			if (f.exists() && f.isDirectory()) return true;
		}

		return false;
	}

	// The description of this filter
	@Override
	public final String getDescription() {
		// The description is read from the message resources on first use and cached.
		if (description == null) {
			description = Messages.getString("FileBackStage");
		}

		return description;
	}

	public final void setDescription(final String description) {
		this.description = description;
	}
}
