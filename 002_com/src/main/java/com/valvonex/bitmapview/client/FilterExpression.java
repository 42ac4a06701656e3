/*
 * Base type for annotation filters, with XML reading and writing. toXml writes the type key and
 * the subclass's getDetail text inside fixed tags; parse and readFilter walk a MarkupReader to the
 * filter tag, readFilterBody reads the type and passes the reader, placed at the detail content,
 * to createFilter, which picks the subclass by FilterTypeChoice. Equality compares the type and
 * getExpression, which defaults to the display text.
 */
package com.valvonex.bitmapview.client;

import java.io.IOException;
import java.io.StringReader;

import com.valvonex.core.MarkupReader;

/**
* Annotation filter definition.  The filter is used to view only the
* comments that match the filter's criteria.
*
*/
public abstract class FilterExpression {
    /**
     * Tag names shared by toXml and the readers; changing one breaks reading of filters already
     * written.
     */
    private static String FILTER_TAG = "af";
    private static String TYPE_TAG = "typ";
    private static String DETAIL_TAG = "det";
        
    public abstract boolean accepts(Annotation annotation);

    public abstract boolean isEmpty();

    public abstract boolean isCompound();

    public abstract String getDisplayText();
    
    public abstract FilterTypeChoice getType();
    
    public String getExpression() {
        return getDisplayText();    
    }
    
    /**
     * Equal when type and expression match.
     */
    public boolean equals(Object n) {
        // Filters of different subclasses count as equal when their type and expression strings
        // match.
        if (n instanceof FilterExpression) {
            if (((FilterExpression) n).getType().equals(getType())
                 &&
                ((FilterExpression) n).getExpression().equals(getExpression())) {

                return true;                
            }
            else {
                return false;
            }
            
        }
        else {
            return false;
        }
    }
    
    public boolean isNegated() {
        return false;
    }
    
    public boolean isEditable() {
        return true;
    }

    public final String toXml() {
        // A filter with type key K and detail D produces <af><typ>K</typ><det>D</det></af>; by
        // default D is an empty string.
        StringBuffer buf = new StringBuffer();
    
        buf.append("<" + FILTER_TAG + ">");
        
        buf.append("<" + TYPE_TAG + ">").append(getType().getKey())
            .append("</" + TYPE_TAG + ">");
        
        buf.append("<" + DETAIL_TAG + ">").append(getDetail())
             .append("</" + DETAIL_TAG + ">");
            
        buf.append("</" + FILTER_TAG + ">");
        
        return buf.toString();
    }

    public String getDetail() {
        return "";
    }
    
    private static FilterExpression createFilter(FilterTypeChoice filterType, MarkupReader r) 
    throws IOException {
        // The two simple types read their value as text; item, complex and custom filters receive
        // the reader and read their own nested content.
        if (FilterTypeChoice.AUTHOR.equals(filterType)) {
            return new UserFilter(r.readText());
        }
        else if (FilterTypeChoice.REVIEW_STATE.equals(filterType)) {
            return new StatusFilter(r.readText());
        }
        else if (FilterTypeChoice.AUTHOR_REVIEW_STATE.equals(filterType)) {
            return new ItemFilter(r);
        }
        else if (FilterTypeChoice.COMPLEX.equals(filterType)) {
            return new CompoundFilter(r);
        }
        else if (FilterTypeChoice.CUSTOM.equals(filterType)){
            return new NamedFilterNode(r);
        }
        else {
            // An unknown type key yields null, which readFilterBody returns as its result.
            return null;
        }   
    }
    
    
    private static FilterExpression readFilterBody(MarkupReader r) 
    throws IOException {
            String type = null;
            FilterExpression result = null;
    
            while (true) {
                // Token type 1 ends the scan with whatever was built; a closing tag does the same,
                // ending the body at </af>.
                if (r.tokenType == 1) {
                    return result;
                }
                        
                if (r.tokenType == 3) {
                    if (r.isClosing) {
                        return result;
                    }

                    String tag = r.tagName;

                    // The reader moves past the opening tag before its content is read.
                    r.next();

                    if (tag.equals(TYPE_TAG)) {
                        type = r.readText();
                    }
                    else if (tag.equals(DETAIL_TAG) && type != null) {
                        result = createFilter(FilterTypeChoice.fromKey(type), r);
                    }

                    // Skipping to the matching end tag puts the reader in the same place however
                    // much content was consumed.
                    r.skipToEndTag(tag);
                }

                r.next();
            }
    }      
    
    /**
     * Returns null when the text holds no af element.
     */
    public static FilterExpression parse(String xml) throws IOException {
        MarkupReader r = new MarkupReader(new StringReader(xml));
        
        return readFilter(r);
    }
    
    /**
     * Stops at the first closing tag at its own level, so when called inside an element it returns
     * at that element's end.
     */
    public static FilterExpression readFilter(MarkupReader r) throws IOException {
            FilterExpression result = null;
    
            while (true) {
                if (r.tokenType == 1) {
                    return result;
                }
                        
                if (r.tokenType == 3) {
                    if (r.isClosing) {
                        return result;
                    }

                    String tag = r.tagName;

                    r.next();

                    // Other elements are skipped; if several af elements appear, the last one read
                    // wins.
                    if (tag.equals(FILTER_TAG)) {
                        result = readFilterBody(r);
                    }

                    r.skipToEndTag(tag);
                }

                r.next();
            }
    }

}
