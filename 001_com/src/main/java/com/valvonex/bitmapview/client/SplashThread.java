/*
 * Shows a splash window with an image and a progress bar on its own thread until hide is called.
 * show starts the thread only when it is not alive. run moves the bar every 50 ms while running
 * stays true, then hides the window once hide clears the flag. Any error while building or showing
 * the splash is swallowed.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.ImageLoader;
import com.valvonex.libndy.SplashWindow;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public final class SplashThread extends Thread {
	private Object owner;
	private Frame parentFrame;
	private String title;
	private String statusText = "";
	private boolean running = false;

	@Override
	public final void run() {
		setName("SplashThread");
		try {
			SplashWindow splash = new SplashWindow(parentFrame);
			var panel = new JPanel() {
				BorderLayout layout = new BorderLayout();
				JProgressBar progressBar = new JProgressBar(0, 50);
				int value = 0;
				int step = 1;
				{
					initLayout();
				}

				private void initLayout() throws Exception {
					setLayout(layout);
					progressBar.setStringPainted(true);
					add(progressBar, "South");
				}

				public void advance()
		        {
		            // The bar bounces between 0 and 50: value climbs to 50, step flips to -1,
		            // value falls to 0, then step flips back to +1.
		            value += step;
		            progressBar.setValue(value);
		            progressBar.repaint();
		            if (value == progressBar.getMaximum() || value == progressBar.getMinimum())
		                step = -step;
		        }
			};
			// title and owner are passed to ImageLoader.load to get the label's image.
			panel.add(new JLabel(ImageLoader.load(title, owner)), "Center");
			panel.progressBar.setString(statusText);
			splash.getContentPane().add(panel);
			splash.pack();
			splash.setVisible(true);
			while (running) {
				try {
					panel.advance();						
					sleep(50L);
				} catch (Exception ignored) {
				}
			}
			splash.setVisible(false);
		} catch (Throwable ignored) {
		}
	}

	public SplashThread(Object owner, Frame parent, String title) {
		this.owner = owner;
		this.parentFrame = parent;
		this.title = title;
	}

	private void setStatus(String status) {
		statusText = status;
	}

	public final void show() {
		if (!isAlive()) {
			running = true;
			start();
		}
	}

	public final void hide() {
		if (isAlive()) {
			running = false;
		}
	}
}
