package com.valvonex.bitmapview.client;

import com.valvonex.libndy.DebugLog;

import java.awt.Point;
import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * {@link com.valvonex.bitmapview.client.ListSource} implementation passed to ChannelModel views
 * in order for the core engine code to pass the generated list of view images.
 */
final class ImageReadyListener implements ListSource {
  /**
   * Link back to the owning ChannelModel.
   */
  final ChannelModel channelModel;

  /**
   * Create ListSource instance. It will be bound to the specified ChannelModel.
   */
  ImageReadyListener(ChannelModel channelModel) {
    this.channelModel = channelModel;
  }

  /**
   * Receive list of generated view image(s) from the core engine code per callback.
   * 
   * @param images The generated view images
   * @param cachedRequest Set to <b>true</b> to skip measuring how well the images match.
   */
  public final void setItems(final Vector images, final boolean cachedRequest) {

    try {
      // Returning here also skips finishUpdate below, which every other path reaches, errors
      // included.
      if (channelModel.pageState == null || channelModel.pageState.settings == null
           || channelModel.pageState.targetSettings == null)
        return; // ignore call if channel is being destroyed

      // Use current settings for measurements
      int percent = 100;
      BitmapSettings currentSettings = channelModel.pageState.settings;
      BitmapSettings zoomSettings = channelModel.pageState.targetSettings;
      // An empty vector changes nothing. imageViews keeps its old list, and only finishUpdate
      // runs.
      if (images.size() > 0) {
        if (DebugLog.debugEnabled)
          DebugLog.log("Image is ready. Mode: "+channelModel.mode+". "+images.size()+" views available");
        channelModel.imageViews = images;
        // For a cached request no measuring is done, and the reported percentage stays 100.
        if (!cachedRequest) {

          // Measure optimality of this match
          for (int i = 0; i < images.size(); i++) {
            PageImage view = (PageImage)images.get(i);
            // Measure against the current settings when their resX is not above the target's, or
            // when the controller needs a refresh. Otherwise measure against the zoom target.
            BitmapSettings s = currentSettings;

            // Choose the settings to measure against
            if (currentSettings.resX <= zoomSettings.resX || channelModel.viewController.needsRefresh(currentSettings))
              s = currentSettings;
            else
              s = zoomSettings;

            // Logarithmic percentage computation
            double mismatch = view.computeMismatch(s);
            // Worst match over all views: 100 - 10·ln(mismatch). A mismatch of 1 gives 100 and
            // about 7.39 gives 80. Values below 1 would exceed 100, but the minimum with the start
            // value caps them.
            percent = Math.min(percent, (int)(100-10*Math.log(mismatch)));
          }
        }

        // Execute on dispatch thread
        final int resultPercent = percent;
        // The percentage is handed over on the event thread. The view updates below run on the
        // calling thread, possibly before that task.
        SwingUtilities.invokeLater(new Runnable() {
          final int percent;
          final ImageReadyListener listener;

          {
            listener = ImageReadyListener.this;
            percent = resultPercent;
          }

          public final void run() {
            try {

              // Pass the match percentage to the channel model
              ChannelModel.access$300(channelModel, percent);
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        }
        );
        channelModel.viewPoint.setLocation(0.0, 0.0);
        channelModel.updateView();
        channelModel.pendingRedraw = false;

        // Disable cursor
        channelModel.setCursorPoint((Point)null);
      }
    } catch (Throwable t) {

      // Repaint old image in case of an error
      t.printStackTrace();
      // The error text is stored and the old image redrawn.
      channelModel.errorMessage = t.toString();
      channelModel.updateView();
    }

    // Clean up
    channelModel.finishUpdate();
  }

  public final int size() {
    return (channelModel.mode == 3 || channelModel.mode == 0) ? 1000 : 0;
  }

  public final int countItems(boolean b) {
    return channelModel.getLayer(b);
  }
}
