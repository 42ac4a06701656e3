/*
 * Background thread that names itself and runs the applet's initialize method away from the thread
 * that started it.
 */
package com.valvonex.bitmapview.client;

 final class InitThread extends Thread {

    InitThread(MainApplet mainapplet)
    {
	super();
	applet = mainapplet;
    }

    public final void run()
    {
	setName("InitThread");
	applet.initialize();
    }

    private MainApplet applet;
}
