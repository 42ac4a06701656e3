/*
 * Holds the viewer's display options, copies and compares them field by field, and writes them as
 * short XML elements that parseFrom reads back.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.MarkupReader;

import java.io.IOException;

public final class ViewSettings2 {
	public static final int MODE_NONE = 0;
	public static final int MODE_FIRST = 1;
	public static final int MODE_SECOND = 2;
	
	public static final int BORDER_NONE = 0;
	public static final int BORDER_TOP = 1;
	public static final int BORDER_BOTTOM = 2;
	
	/**
	 * The view mode for the viewer.
	 */
	public int viewMode;
	public boolean sonEnabled;
	
	public boolean scaleBarShown;
	
	public int bitmapMode;
	public int lineMode;
	public int colorMode;
	
	public ViewSettings2() {
		this.viewMode = ViewSettings2.MODE_SECOND;
		this.sonEnabled = false;
		this.scaleBarShown = false;
		this.bitmapMode = 0;
		this.lineMode = -1;
		this.colorMode = -1;
	}
	
	/**
	 * Does not run the default constructor, so any tag absent from the input leaves 0 or false,
	 * not MODE_SECOND and -1.
	 */
	public ViewSettings2(MarkupReader reader) throws IOException {
		parseFrom(reader);
	}
	
	public final ViewSettings2 copy() {
		ViewSettings2 result = new ViewSettings2();
		result.viewMode = this.viewMode;
		result.sonEnabled = this.sonEnabled;
		result.scaleBarShown = this.scaleBarShown;
		result.bitmapMode = this.bitmapMode;
		result.lineMode = this.lineMode;
		result.colorMode = this.colorMode;
		
		return result;
	}
	
	public final boolean hasBitmapOverlay() {
		// Both overlays require scaleBarShown; bitmapMode 0 gives only the bitmap overlay, 1 only
		// the line overlay, and any other value both.
		return this.scaleBarShown && this.bitmapMode != 1;
	}
	
	public final boolean hasLineOverlay() {
		return this.scaleBarShown && this.bitmapMode != 0;
	}
	
	public final boolean equals(Object o) {
		if (o == null)
			return false;
		
		if (!(o instanceof ViewSettings2))
			return false;
		
		ViewSettings2 obj = (ViewSettings2)o;
		if (this.viewMode != obj.viewMode)
			return false;
		
		if (this.sonEnabled != obj.sonEnabled)
			return false;
		
		if (this.scaleBarShown != obj.scaleBarShown)
			return false;
		
		if (this.bitmapMode != obj.bitmapMode)
			return false;
		
		if (this.lineMode != obj.lineMode)
			return false;
		
		if (this.colorMode != obj.colorMode)
			return false;
		
		return true;
	}
	
	public final String toXml() {
		// The defaults give <vm>2</vm><son>0</son><sb>0</sb><bm>0</bm><lm>-1</lm><cm>-1</cm>, with
		// booleans written as 1 or 0.
		StringBuffer r = new StringBuffer();
		r.append("<vm>" + this.viewMode + "</vm>");
		r.append("<son>" + (this.sonEnabled ? "1" : "0") + "</son>");
		r.append("<sb>" + (this.scaleBarShown ? "1" : "0") + "</sb>");
		r.append("<bm>" + this.bitmapMode + "</bm>");
		r.append("<lm>" + this.lineMode + "</lm>");
		r.append("<cm>" + this.colorMode + "</cm>");
		return r.toString();
	}
	
    private void parseFrom(MarkupReader r) throws IOException {
    	for (;;) {
	        // Loops over reader entries: a type 3 entry that is closing, or a type 1 entry, ends
	        // parsing; otherwise a type 3 entry's value is read by name and the reader skips to
	        // its end tag, so unknown names are passed over, and every other entry is stepped
	        // past.
	        switch (r.type) {
	        case 3:
		        if (r.closing)
		        	return;
		        
		        String name = r.name;
		        r.next();
	        
		        if (name.equals("vm")) {
		        	this.viewMode = r.readInt();
	            } else if (name.equals("son")) {
	                this.sonEnabled = r.readInt() != 0;
	            } else if (name.equals("sb")) {
	            	this.scaleBarShown = r.readInt() != 0;
	            } else if (name.equals("bm")) {
	            	this.bitmapMode = r.readInt();
	            } else if (name.equals("lm")) {
	            	this.lineMode = r.readInt();
	            } else if (name.equals("cm")) {
	            	this.colorMode = r.readInt();
	            }
		        
		        r.skipToEndTag(name);
	        	break;

	        case 1:
        		return;
        }
        
		r.next();
    	}
    }
}
