/*
 * Holds one set of distortion-view settings in package-visible fields and moves them between three
 * forms: a field-by-field copy, an XML fragment read back through a MarkupReader, and a URL query
 * string. equalsSettings compares two sets with a 0.0001 tolerance on the doubles, so tiny
 * floating-point differences do not count as a change. toXml writes every field, while
 * toQueryString sends only the fields the current mode uses. colorModeNames is static and shared
 * by every instance, and getColorModeName returns "?" while it is null or when colorMode is
 * outside its range.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.MarkupReader;

import java.awt.Color;
import java.io.IOException;

public final class DistortionParams {
 
    /**
     * Selects which fields toQueryString sends: 0 sends nothing; 1 sends tac, rgbh and adisp; 2
     * sends fvd and pcol; 3 sends fvd, fdp and range; 4 sends fvd, rgbh and adisp; 5 sends regerr
     * and regind.
     */
    int mode = 0;
    double viewDistance = 0.4;
    double fieldDiameter = 10;
    double rangeLimit = 50;
    double regionError = 0.10;
    int regionIndex = 0;

    double rotation = 270.0;

    int colorMode; // index into colorModeNames

    /**
     * Packed RGB as read by java.awt.Color(int): bits 16-23 are red, so 0xff0000 is pure red.
     */
    int highlightColor = 0xff0000;
    double displayAdjust = 25;
    
    /**
     * Any field added to the class must also be added to copyFrom, equalsSettings, toXml and
     * readFromXml, or copies and saved settings will lose it.
     */
    public final DistortionParams copy() {
        DistortionParams ret = new DistortionParams();
        ret.copyFrom(this);
        return ret;
    }

    /**
     * Absolute tolerance: 0.4 and 0.40005 count as equal, 0.4 and 0.4002 do not.
     */
    private static boolean nearlyEqual(double a, double b) {
        return Math.abs(a-b) < 0.0001;
    }
    
    public final void copyFrom(DistortionParams p_src) {
        this.mode = p_src.mode;
        this.viewDistance = p_src.viewDistance;
        this.fieldDiameter = p_src.fieldDiameter;
        this.rangeLimit = p_src.rangeLimit;
        this.regionError = p_src.regionError;
        this.regionIndex = p_src.regionIndex;
        this.rotation = p_src.rotation;
        this.colorMode = p_src.colorMode;
        this.highlightColor = p_src.highlightColor;
        this.displayAdjust = p_src.displayAdjust;
    }
    
    /**
     * Returns false for null; int fields must match exactly, double fields only within
     * nearlyEqual.
     */
    public final boolean equalsSettings(DistortionParams p_src) {
        boolean ret = false;
        if (p_src != null) {
            if (this.mode == p_src.mode) 
            {
                if (
                    nearlyEqual(this.viewDistance ,p_src.viewDistance) && 
                    nearlyEqual(this.fieldDiameter ,p_src.fieldDiameter) && 
                    nearlyEqual(this.rangeLimit , p_src.rangeLimit) && 
                    nearlyEqual(this.regionError , p_src.regionError) && 
                    this.regionIndex == p_src.regionIndex && 
                    nearlyEqual(this.rotation , p_src.rotation) && 
                    this.colorMode == p_src.colorMode && 
                    this.highlightColor == p_src.highlightColor && 
                    nearlyEqual(this.displayAdjust , p_src.displayAdjust)) 
                {
                    ret = true;
                }                
            }
        }
        return ret;
    }
    
    /**
     * Produces only the child elements with no enclosing element, so the caller wraps them; tag
     * names must match those in readFromXml. Doubles use Java's default text form, e.g.
     * fieldDiameter 10 becomes "<fdp>10.0</fdp>".
     */
    public final String toXml() {
        StringBuffer ret = new StringBuffer();
        ret.append(  "<mode>"   + this.mode                + "</mode>");
        ret.append(  "<fvd>"    + this.viewDistance        + "</fvd>");
        ret.append(  "<fdp>"    + this.fieldDiameter       + "</fdp>");        
        ret.append(  "<range>"  + this.rangeLimit          + "</range>");
        ret.append(  "<regerr>" + this.regionError         + "</regerr>");
        ret.append(  "<regind>" + this.regionIndex         + "</regind>");
        ret.append(  "<tac>"    + this.rotation            + "</tac>");
        ret.append(  "<pcol>"   + this.colorMode           + "</pcol>");
        ret.append(  "<rgbh>"   + this.highlightColor      + "</rgbh>");
        ret.append(  "<adisp>"  + this.displayAdjust       + "</adisp>");
        return ret.toString();        
    }
    
    /**
     * Expects the reader positioned inside the enclosing element and consumes events until reader
     * type 1 or a type-3 event marked closing. Elements with unrecognised names leave the fields
     * unchanged, and any field whose element is absent keeps its current value.
     */
    final void readFromXml(MarkupReader reader) throws IOException {
        String tename;
        tloop: while (true) {
            switch (reader.type) {
                case 1:
                    break tloop;
                case 3:
                    if (reader.closing) {
                        break tloop;
                    }
                    tename = reader.name;
                    // Steps past the start tag so that readInt or readDouble sees the element's
                    // content.
                    reader.next();

                    if      (tename.equals("mode"))    {this.mode               = reader.readInt();}
                    else if (tename.equals("fvd"))     {this.viewDistance       = reader.readDouble();}
                    else if (tename.equals("fdp"))     {this.fieldDiameter      = reader.readDouble();}
                    else if (tename.equals("range"))   {this.rangeLimit         = reader.readDouble();}
                    else if (tename.equals("regerr"))  {this.regionError        = reader.readDouble();}
                    else if (tename.equals("regind"))  {this.regionIndex        = reader.readInt();}
                    else if (tename.equals("tac"))     {this.rotation           = reader.readDouble();}
                    else if (tename.equals("pcol"))    {this.colorMode          = reader.readInt();}
                    else if (tename.equals("rgbh"))    {this.highlightColor     = reader.readInt();}
                    else if (tename.equals("adisp"))   {this.displayAdjust      = reader.readDouble();}
                    // Runs for known and unknown names alike, so nested or unrecognised content is
                    // skipped rather than read as further fields.
                    reader.skipToEndTag(tename);
                    break;
                default:
                    break;
            }
            // Advances after every event, including the end tag reached by skipToEndTag.
            reader.next();
        }
        
    }

    /**
     * Every parameter begins with "&", so the result can be appended to an existing query and is
     * empty for mode 0. With the defaults and mode 3 it gives
     * "&vxm=3&fvd=0.4&fdp=10.0&range=50.0".
     */
    public final String toQueryString() throws Exception {
        StringBuffer sb = new StringBuffer("");

        if (this.mode != 0) {
            sb.append("&vxm=" + this.mode);
            if (
                    this.mode == 2
                    ||  this.mode == 3
                    ||  this.mode == 4
                ) {
                sb.append("&fvd=" + this.viewDistance);
            }
            if (
                    this.mode == 3
                ) {
                sb.append("&fdp=" + this.fieldDiameter);
                sb.append("&range=" + this.rangeLimit);
            }
            
            if (this.mode == 5) {
                sb.append("&regerr=" + this.regionError);
                sb.append("&regind=" + this.regionIndex);
            }            
            if (this.mode == 1) {
                sb.append("&tac=" + this.rotation);
            }
            if (
                    this.mode == 2
                ) {
                sb.append("&pcol=" + this.colorMode);
            }
            if (
                    this.mode == 1
                    ||  this.mode == 4
                ) {
                // sent with blue in the high byte and red in the low byte
                Color clr = this.getHighlightColor();
                // Reverses the byte order of highlightColor: the default red (255,0,0) is sent as
                // 255, whereas pure blue would be sent as 16711680.
                int colorValue = clr.getBlue() * 256 * 256 + clr.getGreen() * 256 + clr.getRed();
                sb.append("&rgbh=" + colorValue);
                sb.append("&adisp=" + this.displayAdjust);
            }
            
        }
        return sb.toString();        
    }

    public final Color getHighlightColor() {
        return new Color(highlightColor);
    }
    
    /**
     * Null until assigned; getColorModeName treats that the same as an out-of-range index.
     */
    static String[] colorModeNames = null;
    public final String getColorModeName() {
        return (colorModeNames != null && colorMode >= 0 && colorMode < colorModeNames.length)
            ? colorModeNames[colorMode]
            : "?";
    }
}
