package com.valvonex.bitmapview.client;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import com.valvonex.core.Messages;

/**
 * The about box: product, build and copyright, with the runtime details on request.
 */
final class AboutDialog extends JDialog
{
  private JPanel mainPanel = new JPanel(new BorderLayout());
  private JPanel buttonPanel = new JPanel();
  private JLabel infoLabel = new JLabel();
  private JButton okButton = new JButton();
  private JButton diagnosticButton = new JButton();
  private JScrollPane diagnosticPanel1 = new JScrollPane();
  private JTextArea diagnosticText = new JTextArea(8, 40);

  AboutDialog(Frame frame, String info)
  {
    super(frame, true);
    addWindowListener(new WindowCloseForwarder(this));
    addWindowListener(new InitDialogOpener(this));

    infoLabel.setText(info);
    infoLabel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

    okButton.setText(Messages.getMessage("OkButton"));
    okButton.addActionListener(new ActionForwarderOne(this));
    diagnosticButton.setText(Messages.getMessage("AboutDiagnostics"));
    diagnosticButton.addActionListener(new ActionForwarderTwo(this));

    diagnosticText.setEditable(false);
    diagnosticPanel1.getViewport().add(diagnosticText);
    diagnosticPanel1.setVisible(false);

    buttonPanel.add(diagnosticButton);
    buttonPanel.add(okButton);
    mainPanel.add(infoLabel, BorderLayout.NORTH);
    mainPanel.add(diagnosticPanel1, BorderLayout.CENTER);
    mainPanel.add(buttonPanel, BorderLayout.SOUTH);
    getContentPane().add(mainPanel);
    getRootPane().setDefaultButton(okButton);
    pack();
    setLocationRelativeTo(frame);
  }

  final void closeDialog(AWTEvent e)
  {
    setVisible(false);
    dispose();
  }

  final void diagnosticPanel1_actionPerformed(java.awt.event.ActionEvent e)
  {
    if (!diagnosticPanel1.isVisible())
    {
      String[] keys = { "java.version", "java.vendor", "java.home", "os.name", "os.version", "os.arch", "user.name", "user.dir" };
      StringBuffer text = new StringBuffer();
      text.append("Build ").append(MainApplet.getBuildNumber()).append('\n');
      for (int i = 0; i < keys.length; i++)
      {
        text.append(keys[i]).append(": ").append(System.getProperty(keys[i])).append('\n');
      }
      Runtime runtime = Runtime.getRuntime();
      text.append("memory: ").append(runtime.totalMemory() / 1024).append(" KB / ").append(runtime.maxMemory() / 1024).append(" KB\n");
      diagnosticText.setText(text.toString());
    }
    diagnosticPanel1.setVisible(!diagnosticPanel1.isVisible());
    pack();
  }
}
