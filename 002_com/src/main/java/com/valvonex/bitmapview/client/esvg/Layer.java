/*
 * Models one layer of the tree, built from the attributes of a layer element. getLabel turns the
 * raw type keyword into a localized display name, and getClassName does the same for the class
 * number. getColor resolves the line colour in two steps, through the parent document's styles and
 * colors tables. The localized name tables are static and are filled lazily on first use, so every
 * layer shares them. Visibility starts as true and can be changed from outside.
 */
package com.valvonex.bitmapview.client.esvg;

import java.awt.Color;

import org.xml.sax.Attributes;

import com.valvonex.core.Messages;

/**
 * One of possibly several layer in the esvg tree
 * 
 */

public final class Layer extends SvgNode implements Styled
{
    /**
     * getLabel calls equals on this value, so a layer must have a type attribute before a label is
     * requested.
     */
    private String layerType;
    private String userName;
    private String lineType;
    /**
     * Index into the class name table; it is 0 when the class attribute is absent.
     */
    private int layerClass;

    public boolean visible;

    /**
     * Filled on the first getClassName call together with undefinedClassName, so both are ready at
     * the same time.
     */
    private static String[] classNames = null;
    private static String undefinedClassName;
    /**
     * Filled on the first getLabel call; entry order must match the fixed indexes used in
     * getLabel.
     */
    private static String[] layerNames = null;

    /**
     * Only class is parsed, so a non-numeric value throws NumberFormatException; missing string
     * attributes leave their fields null.
     */
    public Layer(Attributes paramAttributes)
    {
        this.layerType = paramAttributes.getValue("type");
        this.userName = paramAttributes.getValue("name");
        this.layerClass = getIntAttr(paramAttributes, "class");
        this.lineType = paramAttributes.getValue("linetype");
        this.visible = true;
    }

    /**
     * An index at or past the table length gives the undefined name, for example 22 or more with
     * the 22 entries. A negative index is not checked and throws ArrayIndexOutOfBoundsException.
     */
    public static String getClassName(int paramInt)
    {
        if (classNames == null)
        {
            undefinedClassName = Messages.getMessage("ClassUndefined");
            classNames = new String[] { Messages.getMessage("ClassMain"), Messages.getMessage("ClassManufacturing"), Messages.getMessage("ClassCutouts"), Messages.getMessage("ClassDimensions"), Messages.getMessage("ClassOverall"), Messages.getMessage("ClassAnnotation"), Messages.getMessage("ClassRegistration"), Messages.getMessage("ClassBleed"), Messages.getMessage("ClassGraphics"), Messages.getMessage("ClassCounter"), Messages.getMessage("ClassCoating1"), Messages.getMessage("ClassDiagram"), Messages.getMessage("ClassOutsideGraphics"), Messages.getMessage("ClassOutputLayer"), Messages.getMessage("ClassCoating2"), Messages.getMessage("ClassCoating3"), Messages.getMessage("ClassInsideBleed"), Messages.getMessage("ClassInsideGraphics"), Messages.getMessage("ClassInsideCoating"), Messages.getMessage("ClassCross"), Messages.getMessage("ClassLabelGraphics"), Messages.getMessage("ClassShrinkWrapGraphics") };
        }
        if (paramInt < classNames.length) {
            return classNames[paramInt];
        }
        return undefinedClassName;
    }

    /**
     * Classes 3 and 4 are the Dimensions and Overall entries of the class name table.
     */
    public final boolean isSpecialClass()
    {
        if ((this.layerClass == 3) || (this.layerClass == 4)) {
            return true;
        }
        return false;
    }

    public final void setVisible(boolean paramBoolean)
    {
        this.visible = paramBoolean;
    }

    public final boolean isVisible()
    {
        return this.visible;
    }

    /**
     * lineType names a Pen in the parent document's styles, and that pen's color key names a Color
     * in its colors table. The result is null if either lookup misses. The parent must be an
     * SvgDocument or the cast fails.
     */
    public final Color getColor()
    {
        if (this.lineType == null) {
            return null;
        }
        Pen localPen = (Pen) ((SvgDocument) this.parent).styles.get(this.lineType);
        if (localPen == null) {
            return null;
        }
        return (Color) ((SvgDocument) this.parent).colors.get(localPen.color);
    }

    /**
     * Each known type keyword maps to its localized name, and an unknown type is returned
     * unchanged. USERDEFINED uses the name attribute. When the document type is 1 it also gets the
     * class name in parentheses, for example the user name followed by the Dimensions name for
     * class 3.
     */
    public final String getLabel()
    {
        if (layerNames == null) {
            layerNames = new String[] {
                    Messages.getMessage("LayerMain"),
                    Messages.getMessage("LayerSheet"),
                    Messages.getMessage("LayerL1"),
                    Messages.getMessage("LayerDie"),
                    Messages.getMessage("LayerStrip"),
                    Messages.getMessage("LayerFStrip"),
                    Messages.getMessage("LayerMStrip"),
                    Messages.getMessage("LayerGuill"),
                    Messages.getMessage("LayerVarnish"),
                    Messages.getMessage("LayerFingers"),
                    Messages.getMessage("LayerBlank"),
                    Messages.getMessage("LayerUser1"),
                    Messages.getMessage("LayerUser2"),
                    Messages.getMessage("LayerUser3"),
                    Messages.getMessage("LayerRulepath") };
        }
        String str = this.layerType;
        if (this.layerType.equals("MAIN")) {
            str = layerNames[0];
        } else if (this.layerType.equals("USERDEFINED")) {
            str = this.userName;
            if (((SvgDocument) this.parent).getDocType() == 1) {
                str = str + " (" + getClassName(this.layerClass) + ")";
            }
        } else if (this.layerType.equals("SHEET")) {
            str = layerNames[1];
        } else if (this.layerType.equals("L1")) {
            str = layerNames[2];
        } else if (this.layerType.equals("DIE")) {
            str = layerNames[3];
        } else if (this.layerType.equals("STRIP")) {
            str = layerNames[4];
        } else if (this.layerType.equals("FSTRIP")) {
            str = layerNames[5];
        } else if (this.layerType.equals("MSTRIP")) {
            str = layerNames[6];
        } else if (this.layerType.equals("GUILL")) {
            str = layerNames[7];
        } else if (this.layerType.equals("VARNISH")) {
            str = layerNames[8];
        } else if (this.layerType.equals("FINGERS")) {
            str = layerNames[9];
        } else if (this.layerType.equals("BLANK")) {
            str = layerNames[10];
        } else if (this.layerType.equals("USER1")) {
            str = layerNames[11];
        } else if (this.layerType.equals("USER2")) {
            str = layerNames[12];
        } else if (this.layerType.equals("USER3")) {
            str = layerNames[13];
        } else if (this.layerType.equals("RULEPATH")) {
            str = layerNames[14];
        }
        return str;
    }
}
