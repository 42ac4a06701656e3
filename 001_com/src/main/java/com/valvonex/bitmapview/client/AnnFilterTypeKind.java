/*
 * Lists the six kinds that AnnFilterType wraps, in the order its key array follows; copyValues
 * returns a separate copy of the values array.
 */
package com.valvonex.bitmapview.client;

/**
 * The kinds of annotation filter types.
 */
enum AnnFilterTypeKind {

	AnnFilterTypeReviewState,
	AnnFilterTypeAuthor,
	AnnFilterTypeAuthorReviewState,
	AnnFilterTypeComplex,
	AnnFilterTypeCustom, 
	AnnFilterTypeOther;

	public static AnnFilterTypeKind[] copyValues() {
		return (AnnFilterTypeKind[]) AnnFilterTypeKind.values().clone();
	}

	private static AnnFilterTypeKind byName(String name) {
		return Enum.valueOf(AnnFilterTypeKind.class, name);
	}
}
