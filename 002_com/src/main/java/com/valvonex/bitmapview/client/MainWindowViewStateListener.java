package com.valvonex.bitmapview.client;

import java.beans.PropertyVetoException;
import java.io.IOException;

import com.valvonex.core.MessageException;

/**
 * Follows the view state of the session: rebuilds or refreshes the document frames of the
 * main window and calls the annotation and approval callback URLs of the applet.
 */
final class MainWindowViewStateListener extends ViewAdjuster
{
	private MainWindow2 owner;

	MainWindowViewStateListener(MainWindow2 owner)
	{
		this.owner = owner;
	}

	private void sendCallback(String url) throws MessageException, IOException, InterruptedException
	{
		ServerConnection.fetchReader(url, owner.applet.credentials, owner.applet.options).close();
	}

	@Override
	public final void apply(boolean annotation, boolean selection, boolean overlay, boolean hasOverlay, boolean composite)
		throws MessageException, IOException, InterruptedException
	{
		if (annotation && (owner.applet.annotationCallbackUrl != null))
		{
			sendCallback(owner.applet.annotationCallbackUrl);
		}
	}

	@Override
	public final void apply() throws MessageException, IOException, InterruptedException
	{
		if (owner.applet.approvalCallbackUrl != null)
		{
			sendCallback(owner.applet.approvalCallbackUrl);
		}
	}

	@Override
	public final void reset()
	{
		owner.updateFrameVisibility();
	}

	@Override
	public final void apply(boolean enabled) throws PropertyVetoException
	{
		if (enabled) return;

		owner.viewMode = owner.session.getToolMode();
		owner.selectionCount = owner.session.getWindowMode();
		owner.activeIndex = owner.session.getMarkerBase();
		owner.showTitles = owner.session.isMarkerFlagSet();
		owner.rebuildFrames();
	}

	@Override
	public final void setIndex(int index) throws PropertyVetoException
	{
		int old = owner.viewMode;

		if (index != old)
		{
			owner.viewMode = index;
			owner.activeIndex = owner.session.getMarkerBase();
			owner.showTitles = owner.session.isMarkerFlagSet();

			if (((owner.internalFrames.size() != 0) != owner.hasViewContent())
				|| ((owner.internalFrames.size() != 0)
					&& ((index - 2) != (old - 2))
					&& (!ComponentUtils.isBlinkMode(index) || !ComponentUtils.isBlinkMode(old))))
			{
				owner.rebuildFrames();
			}
			else if (!ComponentUtils.isSubMode(index) || !ComponentUtils.isSubMode(old))
			{
				owner.updateFrameVisibility();
			}
		}
	}

	@Override
	public final void setZoom(int zoom) throws PropertyVetoException
	{
		if (owner.selectionCount != zoom)
		{
			boolean updateNeeded = (owner.selectionCount == 0) != (zoom == 0);

			owner.selectionCount = zoom;
			if (updateNeeded)
			{
				owner.rebuildFrames();
			}
			else
			{
				owner.desktop.doLayout();
			}
		}
	}

	@Override
	public final void setPosition(int position) throws PropertyVetoException
	{
		int active = owner.session.getMarkerBase();
		boolean titles = owner.session.isMarkerFlagSet();

		if ((owner.activeIndex != active) || (owner.showTitles != titles))
		{
			boolean updateNeeded = ((owner.activeIndex == -1) != (active == -1)) || (owner.showTitles != titles);

			updateNeeded = updateNeeded && ComponentUtils.isSplitMode(owner.viewMode);
			owner.activeIndex = active;
			owner.showTitles = titles;
			if (updateNeeded)
			{
				owner.rebuildFrames();
			}
			else
			{
				owner.desktop.doLayout();
			}
		}
	}

	@Override
	public final void apply(long timestamp)
	{
		if (owner.selectionCount != 0)
		{
			owner.updateFrameVisibility();
		}
	}
}
