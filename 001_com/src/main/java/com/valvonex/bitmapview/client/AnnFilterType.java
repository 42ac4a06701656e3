/*
 * Defines six annotation filter types as constants, each wrapping one AnnFilterTypeKind value.
 * Every type maps to a message key, and fromKey turns a stored key back into its constant by
 * scanning the values array. toString gives a display label looked up through Messages, but only
 * for the first three kinds. Equality compares the wrapped kind, so two instances holding the same
 * kind are equal.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Messages;

/**
 * The types of annotation filters.
 */
@SuppressWarnings("hiding")
public final class AnnFilterType {
	
	/**
	 * Keys are held in the same order as AnnFilterTypeKind, and getKey picks each kind's key by
	 * that position.
	 */
	private static final String[] keys = new String[] {
	"AnnFilterTypeReviewState", //$NON-NLS-1$
	"AnnFilterTypeAuthor", //$NON-NLS-1$
	"AnnFilterTypeAuthorReviewState", //$NON-NLS-1$
	"AnnFilterTypeComplex", //$NON-NLS-1$
	"AnnFilterTypeCustom", //$NON-NLS-1$
	"AnnFilterTypeOther" //$NON-NLS-1$
	};

	/**
	 * Labels exist only for the first three keys and are looked up once, when the class is
	 * initialised.
	 */
	private static final String[] labels = new String[] {
	Messages.getString(keys[0]),
			Messages.getString(keys[1]),
			Messages.getString(keys[2])
		};

	public static final AnnFilterType REVIEW_STATE = new AnnFilterType(AnnFilterTypeKind.AnnFilterTypeReviewState); 
	public static final AnnFilterType AUTHOR = new AnnFilterType(AnnFilterTypeKind.AnnFilterTypeAuthor);
	public static final AnnFilterType AUTHOR_REVIEW_STATE = new AnnFilterType(AnnFilterTypeKind.AnnFilterTypeAuthorReviewState);
	public static final AnnFilterType COMPLEX = new AnnFilterType(AnnFilterTypeKind.AnnFilterTypeComplex);
	public static final AnnFilterType CUSTOM = new AnnFilterType(AnnFilterTypeKind.AnnFilterTypeCustom);	
	public static final AnnFilterType OTHER = new AnnFilterType(AnnFilterTypeKind.AnnFilterTypeOther);	
	
	/**
	 * Declared after the six constants, so static initialisation fills it with the built instances
	 * rather than nulls.
	 */
	private static final AnnFilterType []values = new AnnFilterType[] {
			REVIEW_STATE,
			AUTHOR,
			AUTHOR_REVIEW_STATE,
			COMPLEX,
			CUSTOM,
			OTHER};

	@Override
	public final boolean equals(Object obj) {
		if (obj instanceof AnnFilterType) {
			return kind.equals(((AnnFilterType)obj).kind);
		}
		
		return false;
	}

	

	private AnnFilterType(AnnFilterTypeKind value) {
		this.kind = value;
	}
	
	private AnnFilterTypeKind getKind( ) {
		return this.kind;
	}

	private AnnFilterTypeKind kind;

	
	@Override
	public final String toString() {
		switch(getKind()) {
		case AnnFilterTypeReviewState: 
			return labels[0];
		case	AnnFilterTypeAuthor:
			return labels[1];
		case AnnFilterTypeAuthorReviewState:
			return labels[2];

		// COMPLEX, CUSTOM and OTHER have no label and reach this branch, so toString returns null
		// for them.
		default:
			return null;
		}
	
	}
	/**
	 * Returns the message key identifying this filter type.
	 */
	public final String getKey( ) {
		switch (getKind()) {
		case AnnFilterTypeReviewState:
			return keys[0];
		
		case AnnFilterTypeAuthor:
			return keys[1];

		case AnnFilterTypeAuthorReviewState:
			return keys[2];

		case AnnFilterTypeComplex:
			return keys[3];

		case AnnFilterTypeCustom:
			return keys[4];

		case AnnFilterTypeOther:
			return keys[5];

		default:
			return null;
	}
	}

	/**
	 * Linear scan over the six constants comparing their keys. For example,
	 * fromKey("AnnFilterTypeAuthor") returns AUTHOR, while a null or unknown key matches nothing
	 * and yields null.
	 */
	public static AnnFilterType fromKey(String key){
		for(int i=0; i < values.length; ++i){
			if(values[i].getKey().equals(key)){
				return values[i];
			}
		}
		
		return null;
	}
	

	
}
