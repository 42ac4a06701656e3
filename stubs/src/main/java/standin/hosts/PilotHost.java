/*
 * Stand-in for a "Pilot" host program, which loads the viewer as a plug-in (PV_IPilotSupport) and
 * which these machines don't have. It does the host's part and no more: a local window whose
 * content pane it gives to MakeViewer; the services the plug-in calls back (PV_IViewerSupport: the
 * viewer bean address of the view server, file checks, info dialogs, and PV_IURLSelector: a file
 * chooser); and the PV_IViewer calls in the host's order: SetViewerSupport, SetUser, SetUnits,
 * SetInternalFrame, Start, ViewURL with the documents named on the command line, and Stop when the
 * window closes.
 *
 *     java -cp <class path> standin.hosts.PilotHost <viewer bean address> <document> [<document> ...]
 *
 * The address is the view server's, as http://host:port or host:port. The documents are paths of
 * files the view server reads by the same path (with the view server stand-in: files in its folder).
 * The host's properties (DeepZoomEnabled, AntiAliasing, MergeSeps) are read from Java system
 * properties of those names (-DAntiAliasing=false); the authorization header from -Dpilot.authorization.
 */
package standin.hosts;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Observer;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

import com.dorviza.pilotviewer.PV_IPilotSupport;
import com.dorviza.pilotviewer.PV_IURLSelector;
import com.dorviza.pilotviewer.PV_IViewer;
import com.dorviza.pilotviewer.PV_IViewerSupport;
import com.valvonex.bitmapview.client.ScopePilotViewer;

/** The Pilot host: one viewer plug-in in one window. */
public final class PilotHost implements PV_IViewerSupport, PV_IURLSelector {

	private static final String[] UNITS = { "mm", "ppi", "lpi" };

	private final String address;
	private final JFileChooser chooser = new JFileChooser();
	private JDialog selector;
	private File[] selected;

	/** The host's window, given to the plug-in. */
	public final JFrame frame = new JFrame();

	/** The viewer the plug-in made. */
	public PV_IViewer viewer;

	public PilotHost(String address) {
		this.address = address;
		chooser.setMultiSelectionEnabled(true);
		chooser.addActionListener(e -> {
			selected = JFileChooser.APPROVE_SELECTION.equals(e.getActionCommand()) ? chooser.getSelectedFiles() : null;
			selector.setVisible(false);
		});
		frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		frame.getContentPane().setLayout(new BorderLayout());
	}

	/** Loads the plug-in into the window and has it view the documents; returns whether it started. */
	public boolean run(File... documents) {
		PV_IPilotSupport plugin = new ScopePilotViewer();
		viewer = plugin.MakeViewer(frame.getContentPane());
		viewer.SetViewerSupport(this);
		viewer.SetUser(System.getProperty("user.name"));
		viewer.SetUnits(UNITS[0], UNITS[1], UNITS[2], 2);
		viewer.SetInternalFrame(false);
		if (!viewer.Start())
			return false;
		URI[] uris = new URI[documents.length];
		for (int i = 0; i < documents.length; i++)
			uris[i] = documents[i].getAbsoluteFile().toURI();
		if (documents.length > 0)
			chooser.setCurrentDirectory(documents[0].getAbsoluteFile().getParentFile());
		viewer.ViewURL(uris, new boolean[] { false });
		return true;
	}

	/** Ends the plug-in, as the host does when its window closes. */
	public void stop() {
		viewer.Stop();
	}

	public static void main(String[] args) {
		if (args.length < 2) {
			System.err.println("usage: java standin.hosts.PilotHost <viewer bean address> <document> [<document> ...]");
			System.exit(2);
		}
		PilotHost host = new PilotHost(args[0]);
		host.frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				host.stop();
				System.exit(0);
			}
		});
		File[] documents = new File[args.length - 1];
		for (int i = 1; i < args.length; i++)
			documents[i - 1] = new File(args[i]);
		if (!host.run(documents)) {
			System.err.println("The viewer plug-in did not start");
			System.exit(1);
		}
	}

	// PV_IViewerSupport

	@Override
	public PV_IURLSelector MakeURLSelector(Window parentWindow) {
		selector = new JDialog(parentWindow, "Select files", Dialog.ModalityType.APPLICATION_MODAL);
		selector.getContentPane().add(chooser);
		selector.pack();
		selector.setLocationRelativeTo(parentWindow);
		return this;
	}

	@Override
	public String GetViewerBeanAddress() {
		return address;
	}

	@Override
	public String getAuthorizationHeader() {
		return System.getProperty("pilot.authorization");
	}

	@Override
	public Object getProperty(String key) {
		String value = System.getProperty(key);
		return value == null ? null : Boolean.valueOf(value);
	}

	@Override
	public String getViewEngine(String docTypeExtension) {
		return ImageIO.getImageReadersBySuffix(docTypeExtension).hasNext() ? ScopePilotViewer.class.getName() : null;
	}

	@Override
	public boolean isCompareSupported() {
		return true;
	}

	@Override
	public JDialog ShowInfoDialog(Window parentWindow, URI fn) {
		return ShowInfoDialog(parentWindow, new URI[] { fn });
	}

	@Override
	public JDialog ShowInfoDialog(Window parentWindow, URI[] fn) {
		StringBuilder text = new StringBuilder();
		for (URI uri : fn) {
			File file = new File(uri);
			text.append(file.getPath()).append('\n').append("  ").append(file.length()).append(" bytes, ")
					.append(new Date(file.lastModified())).append('\n');
		}
		return infoDialog(parentWindow, "File info", text.toString());
	}

	@Override
	public JDialog ShowInfoSummaryDialog(Window parentWindow, URI[] fn) {
		long bytes = 0;
		for (URI uri : fn)
			bytes += new File(uri).length();
		return infoDialog(parentWindow, "File info summary", fn.length + " files, " + bytes + " bytes");
	}

	private static JDialog infoDialog(Window parent, String title, String text) {
		JDialog dialog = new JDialog(parent, title);
		JTextArea area = new JTextArea(text);
		area.setEditable(false);
		dialog.getContentPane().add(new JScrollPane(area));
		dialog.pack();
		dialog.setLocationRelativeTo(parent);
		dialog.setVisible(true);
		return dialog;
	}

	@Override
	public Object[] GetUnits() {
		return UNITS.clone();
	}

	@Override
	public URI[] VerifyForViewing(URI[] filenames, Observer menuInfo) {
		List<URI> viewable = new ArrayList<>();
		for (URI uri : filenames) {
			if (new File(uri).exists())
				viewable.add(uri);
			else if (menuInfo != null)
				menuInfo.update(null, "File not found: " + new File(uri).getPath());
		}
		return viewable.toArray(new URI[0]);
	}

	@Override
	public Observer CreateDefaultErrorReporter(Window parentWindow) {
		return (source, message) -> JOptionPane.showMessageDialog(parentWindow, String.valueOf(message), "Error",
				JOptionPane.ERROR_MESSAGE);
	}

	// PV_IURLSelector

	@Override
	public JDialog GetDialog() {
		return selector;
	}

	@Override
	public URI[] SelectURLs() {
		selected = null;
		selector.setVisible(true);
		File[] files = selected != null ? selected : new File[0];
		URI[] uris = new URI[files.length];
		for (int i = 0; i < files.length; i++)
			uris[i] = files[i].toURI();
		return uris;
	}
}
