/*
 * Describes one feature group read from XML attributes and turns its codes into display text and a
 * colour. The constructor copies the type, name, class number and line type. getName maps the type
 * code to a localized layer name, and getClassName maps the class number to a localized class
 * name. getColor resolves the line type through the parent document's style and colour tables. The
 * parent must be an SvgDocument for getColor and for user-defined names, and every feature starts
 * visible.
 */
package com.valvonex.bitmapview.client.xml;

import java.awt.Color;

import org.xml.sax.Attributes;

import com.valvonex.libndy.Messages;

/**
 * A feature group with a type, a name, a class and a line type, which can be
 * shown or hidden.
 * 
 */
public final class Feature extends Element2 implements Styled{
	/**
	 * The type holds the layer code matched in getName; name is shown only for the USERDEFINED
	 * type.
	 */
	String type, name;
	String lineType;
	/**
	 * A missing class attribute gives 0.
	 */
	int classId;

	public Feature(Attributes atts) {
		type = atts.getValue("type");
		name = atts.getValue("name");
		classId = Element2.getIntAttribute(atts, "class");
		lineType = atts.getValue("linetype");
		visible = true;
	}

	/**
	 * Built on the first getClassName call and reused afterwards; a null array means not yet
	 * loaded, and undefinedClassName is set at the same time.
	 */
	private static String[] classNames = null;
	private static String undefinedClassName;

	public static String getClassName(int classIndex)
	{
		if (classNames==null)
		{
			undefinedClassName = Messages.getString("ClassUndefined");
			classNames = new String[] {
					Messages.getString("ClassMain"), //$NON-NLS-1$
					Messages.getString("ClassManufacturing"), //$NON-NLS-1$
					Messages.getString("ClassCutouts"), //$NON-NLS-1$
					Messages.getString("ClassDimensions"), //$NON-NLS-1$
					Messages.getString("ClassOverall"), //$NON-NLS-1$
					Messages.getString("ClassAnnotation"), //$NON-NLS-1$
					Messages.getString("ClassRegistration"), //$NON-NLS-1$
					Messages.getString("ClassBleed"), //$NON-NLS-1$
					Messages.getString("ClassGraphics"), //$NON-NLS-1$
					Messages.getString("ClassCounter"), //$NON-NLS-1$
					Messages.getString("ClassCoating1"), //$NON-NLS-1$
					Messages.getString("ClassDiagram"), //$NON-NLS-1$
					Messages.getString("ClassOutsideGraphics"), //$NON-NLS-1$
					Messages.getString("ClassOutputLayer"), //$NON-NLS-1$
					Messages.getString("ClassCoating2"), //$NON-NLS-1$
					Messages.getString("ClassCoating3"), //$NON-NLS-1$
					Messages.getString("ClassInsideBleed"), //$NON-NLS-1$
					Messages.getString("ClassInsideGraphics"), //$NON-NLS-1$
					Messages.getString("ClassInsideCoating"), //$NON-NLS-1$
					Messages.getString("ClassCross"), //$NON-NLS-1$
					Messages.getString("ClassLabelGraphics"), //$NON-NLS-1$
					Messages.getString("ClassShrinkWrapGraphics") //$NON-NLS-1$
			};
		}
		// Indexes 0 to 21 have names; an index of 22 or more falls back to the undefined text.
		if (classIndex < classNames.length)
			return classNames[classIndex];
		return undefinedClassName;
	}

	/**
	 * Only class numbers 3 and 4 count as cutting; every other number returns false.
	 */
	public final boolean isCutting() {
		switch (classId) {
		case 3:
		case 4:
			return true;
		}
		return false;
	}

	public boolean visible;
	
	public final void setVisible(boolean visible)
	{
		this.visible = visible;
	}
	
	public final boolean isVisible()
	{
		return visible;
	}

	public final Color getColor() {
		if (this.lineType == null)
			return null;
		
		// Two lookups happen here: the line type selects a StyleDef in the parent's styles table,
		// then that style's colour key selects the Color in the colours table. A miss at either
		// step yields null.
		StyleDef styleDef = (StyleDef)((SvgDocument)parent).styles.get(lineType);
		if (styleDef==null)
			return null;
		
		return (Color) ((SvgDocument) parent).colors.get(styleDef.color);
	}
	
	/**
	 * Localized names for the fixed layer codes, built on the first getName call; their order must
	 * match the index used for each code below.
	 */
	private static String[] layerNames = null;

	public final String getName() {
		if (layerNames == null) {
			layerNames = new String[] { Messages.getString("LayerMain"), //$NON-NLS-1$
					Messages.getString("LayerSheet"), //$NON-NLS-1$
					Messages.getString("LayerL1"), //$NON-NLS-1$
					Messages.getString("LayerDie"), //$NON-NLS-1$
					Messages.getString("LayerStrip"), //$NON-NLS-1$
					Messages.getString("LayerFStrip"), //$NON-NLS-1$
					Messages.getString("LayerMStrip"), //$NON-NLS-1$
					Messages.getString("LayerGuill"), //$NON-NLS-1$
					Messages.getString("LayerVarnish"), //$NON-NLS-1$
					Messages.getString("LayerFingers"), //$NON-NLS-1$
					Messages.getString("LayerBlank"), //$NON-NLS-1$
					Messages.getString("LayerUser1"), //$NON-NLS-1$
					Messages.getString("LayerUser2"), //$NON-NLS-1$
					Messages.getString("LayerUser3"), //$NON-NLS-1$
					Messages.getString("LayerRulepath") //$NON-NLS-1$
			};
		}
		// A type code not listed below is returned unchanged as the name.
		String layerName = type;
		if (type.equals("MAIN")) //$NON-NLS-1$
			layerName = layerNames[0];
		else if (type.equals("USERDEFINED")) //$NON-NLS-1$
		{
			// For example, the name Glue with class 2 in a document of docType 1 gives Glue
			// followed by the class name for 2 in parentheses; other doc types show the bare name.
			layerName = name;
			SvgDocument document = (SvgDocument)parent;
			if (document.docType == 1)
				layerName += " (" + getClassName(classId) + ")"; //$NON-NLS-1$
		}
		else if (type.equals("SHEET")) //$NON-NLS-1$
			layerName = layerNames[1];
		else if (type.equals("L1")) //$NON-NLS-1$
			layerName = layerNames[2];
		else if (type.equals("DIE")) //$NON-NLS-1$
			layerName = layerNames[3];
		else if (type.equals("STRIP")) //$NON-NLS-1$
			layerName = layerNames[4];
		else if (type.equals("FSTRIP")) //$NON-NLS-1$
			layerName = layerNames[5];
		else if (type.equals("MSTRIP")) //$NON-NLS-1$
			layerName = layerNames[6];
		else if (type.equals("GUILL")) //$NON-NLS-1$
			layerName = layerNames[7];
		else if (type.equals("VARNISH")) //$NON-NLS-1$
			layerName = layerNames[8];
		else if (type.equals("FINGERS")) //$NON-NLS-1$
			layerName = layerNames[9];
		else if (type.equals("BLANK")) //$NON-NLS-1$
			layerName = layerNames[10];
		else if (type.equals("USER1")) //$NON-NLS-1$
			layerName = layerNames[11];
		else if (type.equals("USER2")) //$NON-NLS-1$
			layerName = layerNames[12];
		else if (type.equals("USER3")) //$NON-NLS-1$
			layerName = layerNames[13];
		else if (type.equals("RULEPATH")) //$NON-NLS-1$
			layerName = layerNames[14];

		return layerName;
	}
}
