/*
 * Defines six annotation filter kinds, plus a cloned-array accessor and a private lookup by exact
 * constant name.
 */
package com.valvonex.bitmapview.client;

enum AnnotationFilterType {
	AnnFilterTypeReviewState,
	AnnFilterTypeAuthor,
	AnnFilterTypeAuthorReviewState,
	AnnFilterTypeComplex,
	AnnFilterTypeCustom,
	AnnFilterTypeOther;

    public static AnnotationFilterType[] valuesCopy() {
        final AnnotationFilterType[] vals = values();
        return vals.clone();
    }

    private static AnnotationFilterType fromName(String name) {
   	    // An unmatched name throws IllegalArgumentException, and a null name throws
   	    // NullPointerException.
   	    return Enum.valueOf(AnnotationFilterType.class, name);
   	   }
}
