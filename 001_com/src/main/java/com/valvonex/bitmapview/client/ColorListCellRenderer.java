/*
 * Renders list entries with a single reused label. Colour entries get a swatch icon and their
 * name, channel entries get their own labels with optional bold text, and a null entry is drawn as
 * a separator line. Each call resets colours, font, icon, text and tooltip, because the same label
 * instance is returned for every row.
 */
package com.valvonex.bitmapview.client;

class ColorListCellRenderer extends javax.swing.JLabel implements javax.swing.ListCellRenderer {
    private boolean verbose;
    private boolean boldMatches;
    /**
     * Shared separator component returned for null list values in place of the label.
     */
    final java.awt.Component placeholder = new com.valvonex.bitmapview.client.SeparatorLine();

    public ColorListCellRenderer(boolean isVerbose) {
        this(isVerbose, false);
    }
    public ColorListCellRenderer(boolean isVerbose, boolean boldPatterns) {
        super();
        this.verbose = isVerbose;
        this.boldMatches = boldPatterns;
        // Opaque is required for the per-row background to be painted at all, since a JLabel is
        // transparent by default.
        setOpaque(true);
        setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        setVerticalAlignment(javax.swing.SwingConstants.CENTER);
    }
    public java.awt.Component getListCellRendererComponent(javax.swing.JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        if (value == null) {
            return placeholder;
        }
        if (isSelected) {
            setBackground(list.getSelectionBackground());
            setForeground(list.getSelectionForeground());
        }
        else {
            setBackground(list.getBackground());
            setForeground(list.getForeground());
        }
        setFont(list.getFont());
        String text;
        String tip;
        if (value instanceof com.valvonex.bitmapview.client.NamedColor) {
            com.valvonex.bitmapview.client.NamedColor cc = (com.valvonex.bitmapview.client.NamedColor)value;
            setIcon(createSwatchIcon(cc.color));
            if (cc instanceof com.valvonex.bitmapview.client.ColorChannel) {
                com.valvonex.bitmapview.client.ColorChannel c = (com.valvonex.bitmapview.client.ColorChannel)cc;
                text = c.getLabel(0, verbose);
                tip = c.getHtmlLabel(true);
                if (boldMatches && c.isCompound())
                {
                    // Bolding keeps existing HTML markup: the text is cut after its opening tag
                    // and before its closing tag and rewrapped. Example: <html>Cyan
                    // <i>x</i></html> becomes <html><b>Cyan <i>x</i></b></html>.
                    int j = text.indexOf("<html>");
                    if (j != -1)
                    {
                        text = "<html><b>" + text.substring(j + "<html>".length());
                        j = text.indexOf("</html>");
                        if (j != -1)
                        {
                            text = text.substring(0, j) + "</b></html>";
                        }
                    }
                    else
                    {
                        text = "<html><b>" + com.valvonex.libndy.TextNode.escape(text, true) + "</b></html>";
                    }
                }
            }
            else {
                text = cc.getName2();
                // Tooltip example: an enabled colour named Red with components 255, 0, 0 reads Red
                // (255, 0, 0) followed by the localized Opaque word.
                tip = cc.getName2() + " (" + cc.color.getRed() + ", " + cc.color.getGreen() + ", " + cc.color.getBlue() + ")" +
                    (cc.enabled ? (" " + com.valvonex.libndy.Messages.getString("Opaque")) : "");
            }
        }
        else {
            tip = value.toString();
            // The icon must be cleared here, because an earlier row may have left a swatch on the
            // reused label.
            setIcon(null);
            text = ' ' + tip;
        }
        setText(text);
        setToolTipText(tip);
        return this;
    }

    /**
     * The swatch is as wide as the label's preferred height and two pixels shorter. It is filled
     * with the current background, which getListCellRendererComponent sets before calling here,
     * and then with the colour from x 2 to the right edge. With the 16-pixel height set by
     * CloseChannelsDialog, the image is 16 by 14 and the colour block is 14 by 14.
     */
    final javax.swing.ImageIcon createSwatchIcon(java.awt.Color c) {
        int prefWidth = getPreferredSize().height;
        int prefHeight = getPreferredSize().height - 2;
        int colorWidth = prefWidth;
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(prefWidth, prefHeight, java.awt.image.BufferedImage.TYPE_3BYTE_BGR);
        java.awt.Graphics imgGC = image.getGraphics();
        imgGC.setColor(getBackground());
        imgGC.fillRect(0, 0, prefWidth, prefHeight);
        imgGC.setColor(c);
        imgGC.fillRect(2, 0, colorWidth - 2, prefHeight);
        imgGC.dispose();
        return new javax.swing.ImageIcon(image);
    }

}
