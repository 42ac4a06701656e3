/*
 * Handles a choice in a version list: it finds the version name the chosen entry stands for and,
 * if the current document reports that name as a changed reference, updates the document's diff
 * version and diff image and reselects it in the session. Returns true only when that change was
 * applied, and false for items that are not DocumentPage instances.
 */
package com.valvonex.bitmapview.client;

import java.beans.PropertyVetoException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Vector;

import com.valvonex.core.Log;
import com.valvonex.core.MessageException;

final class SelectionChangeHandler implements Acceptor
{
	SelectionChangeHandler(MainWindow2 viewer)
	{
		this.viewer = viewer;
	}

	private MainWindow2 viewer;

	@Override
	public final boolean accept(Object item, int index)
		throws MessageException, PropertyVetoException, IOException,
		InterruptedException, URISyntaxException
	{
		if (Log.enabled)
			Log.log("selectionChanged: " + item + "; index: " + index);
		if (!(item instanceof DocumentPage))
		{
			return false;
		}
		DocumentPage version = (DocumentPage)item;
		final Vector list = viewer.getCurrentDocument().getVersionChoices();
		// For the current document, index points straight into its version choices; for another
		// page a sortOrder of -1 keeps the existing diff version, and any other sortOrder is an
		// offset: index 5 with sortOrder 3 reads entry 2.
		String newVersion = viewer.getCurrentDocument().equals(item) ?
			(((SortableItem)list.get(index)).name)
			:
			(version.sortOrder == -1 ? viewer.getCurrentDocument()
				.getDiffVersion() : ((SortableItem)
				version.getVersionsList().get(index - version.sortOrder)).name);
		if (!viewer.getCurrentDocument().isChangedRef(version, newVersion))
			return false;
		else
		{
			if (viewer.getCurrentDocument().equals(item))
			{
				viewer.getCurrentDocument().setDiffVersion(
					((SortableItem)list.get(index)).name,
					((SortableItem)list.get(index)).scope);
			}
			else
			{
				// With sortOrder -1 the diff version stays as it is, matching the name worked out
				// above.
				if (version.sortOrder != -1)
				{
					final Vector v =
						version.getVersionsList();
					viewer.getCurrentDocument().setDiffVersion(
						((SortableItem)v.get(index - version.sortOrder)).name,
						((SortableItem)v.get(index - version.sortOrder)).scope);
				}
			}
			// The diff image is replaced only when the chosen page is not already the diff base.
			if (!viewer.getCurrentDocument().getDiffBase().equals(item))
				viewer.getCurrentDocument().setDiffImage(
					(DocumentPage)item, false);
			viewer.session.selectDocument(viewer.getCurrentDocument(), false);
			// In single view the tool mode is reset from the int under settings key 22 - 1, which
			// defaults to 3.
			if (viewer.isSingleView())
				viewer.session.setToolMode(viewer.session.settings.getOrPutInt(
					22 - 1, 3));
			return true;
		}
	}

}
