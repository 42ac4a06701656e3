/*
 * Stand-in for a web browser's applet container (the page's <applet> tag and the Java plug-in that
 * runs it), which these machines don't have. It does the host's part and no more: it puts the
 * applet in a window, gives it its code base and its parameters through an AppletStub and an
 * AppletContext, calls init() and start(), and prints each page the applet asks it to show
 * (showDocument) instead of opening it.
 *
 *     java -cp <class path> standin.hosts.AppletHost <applet class> <code base URL> [name=value ...]
 *
 * Each name=value stands for one <param name="name" value="value"> of the page. The code base is the
 * server the applet was loaded from (e.g. http://localhost:8080/ViewServer/); it is also the page's
 * document base.
 */
package standin.hosts;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;

/** The applet container: one applet in one window. */
public final class AppletHost implements AppletStub, AppletContext {

	private final Applet applet;
	private final URL codeBase;
	private final Map<String, String> params = new HashMap<>();
	private final Map<String, InputStream> streams = new HashMap<>();
	private boolean active;

	/** The pages the applet asked to show, in order. */
	public final List<URL> shown = Collections.synchronizedList(new ArrayList<>());

	/** The window the applet runs in. */
	public final JFrame frame = new JFrame();

	public AppletHost(Applet applet, URL codeBase, String... params) {
		this.applet = applet;
		this.codeBase = codeBase;
		for (String p : params) {
			int eq = p.indexOf('=');
			if (eq <= 0)
				throw new IllegalArgumentException("not name=value: " + p);
			this.params.put(p.substring(0, eq).toLowerCase(), p.substring(eq + 1));
		}
		applet.setStub(this);
	}

	/** Shows the window and runs the applet as a page does: init(), then start(). */
	public void run() {
		frame.setTitle(applet.getClass().getSimpleName() + " - " + codeBase);
		frame.getContentPane().add(applet, BorderLayout.CENTER);
		frame.setSize(1024, 768);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				active = false;
				applet.stop();
				applet.destroy();
				frame.dispose();
			}
		});
		applet.init();
		frame.setVisible(true);
		active = true;
		applet.start();
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: java standin.hosts.AppletHost <applet class> <code base URL> [name=value ...]");
			System.exit(2);
		}
		Applet applet = (Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		String[] params = new String[args.length - 2];
		System.arraycopy(args, 2, params, 0, params.length);
		AppletHost host = new AppletHost(applet, new URL(args[1]), params);
		host.frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		host.run();
	}

	// AppletStub

	@Override
	public boolean isActive() {
		return active;
	}

	@Override
	public URL getDocumentBase() {
		return codeBase;
	}

	@Override
	public URL getCodeBase() {
		return codeBase;
	}

	@Override
	public String getParameter(String name) {
		return params.get(name.toLowerCase());
	}

	@Override
	public AppletContext getAppletContext() {
		return this;
	}

	@Override
	public void appletResize(int width, int height) {
		frame.setSize(width, height);
	}

	// AppletContext

	@Override
	public AudioClip getAudioClip(URL url) {
		return Applet.newAudioClip(url);
	}

	@Override
	public Image getImage(URL url) {
		return Toolkit.getDefaultToolkit().getImage(url);
	}

	@Override
	public Applet getApplet(String name) {
		return name.equalsIgnoreCase(getParameter("name")) ? applet : null;
	}

	@Override
	public Enumeration<Applet> getApplets() {
		return Collections.enumeration(Collections.singletonList(applet));
	}

	@Override
	public void showDocument(URL url) {
		showDocument(url, "_self");
	}

	@Override
	public void showDocument(URL url, String target) {
		System.out.println("showDocument: " + url + " (" + target + ")");
		shown.add(url);
	}

	@Override
	public void showStatus(String status) {
		System.out.println("status: " + status);
	}

	@Override
	public void setStream(String key, InputStream stream) {
		if (stream == null)
			streams.remove(key);
		else
			streams.put(key, stream);
	}

	@Override
	public InputStream getStream(String key) {
		return streams.get(key);
	}

	@Override
	public Iterator<String> getStreamKeys() {
		return streams.keySet().iterator();
	}
}
