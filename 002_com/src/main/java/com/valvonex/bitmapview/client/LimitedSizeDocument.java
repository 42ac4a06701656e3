package com.valvonex.bitmapview.client;

import java.awt.Toolkit;
import java.io.UnsupportedEncodingException;

import javax.swing.JOptionPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;

import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

/**
 * Text model that rejects any insert which would push the counted size above maxSize.
 */
final class LimitedSizeDocument extends DefaultStyledDocument
{
	// Maximum size for document in bytes (When using UTF8)
	private int maxSize = 512;

	// Fields
	private ApprovalPanel owner;


	/**
	 * Create document model which limits its size on insert
	 */
	LimitedSizeDocument(ApprovalPanel panel)
	{
		owner = panel;
	}

	/**
	 * Count number of line breaks in a string
	 *
	 * @param s String in which to count occurances of line breaks
	 * Return value: Line break count
	 */
	private static int countLineBreaks(String s)
	{
		// Example: "a\nb\n" gives 1, because the final line break is not counted.
		int lb = s.indexOf('\n');
		int count = 0;
		// A line break at the very end is not counted
		while (lb != -1 && lb < s.length() - 1)
		{
			count++;
			lb = s.indexOf('\n', lb + 1);
		}
		return count;
	}

	/**
	 * Reject insert if document size gets too large.  (Do not truncate, which is not obvious)
	 *
	 * @param offset Position from which to begin insert
	 * @param str String to insert
	 * @param a Stylistic attributes
	 */
	@Override
	public final void insertString(int offset, String str, AttributeSet a) throws BadLocationException
	{
		String s;
		try
		{
			s = getText(0, getLength());
			// Each counted line break adds one byte on top of its UTF-8 byte. Example: existing
			// "ab\ncd" is 5+1=6, inserting "é" adds 2, giving 8.
			int size = s.getBytes("utf-8").length + countLineBreaks(s) + str.getBytes("utf-8").length + countLineBreaks(str);
			// The whole insert is rejected when over the limit; the text is never shortened to
			// fit.
			if (size <= maxSize)
			{
				super.insertString(offset, str, a);
				owner.updateIcons();
			}
			else		// Beep
			{
				Toolkit.getDefaultToolkit().beep();
				String message = Messages.getMessage("AppInsertFailed");
				UiUtils.showMessage(owner, message, Messages.getMessage("AppTitle"), JOptionPane.WARNING_MESSAGE);
			}
		}
		catch (UnsupportedEncodingException e)
		{
			// UTF-8 is a required Java charset, so this branch is not expected to run.
			e.printStackTrace();
			Toolkit.getDefaultToolkit().beep();
		}
	}
}
