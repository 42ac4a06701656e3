/*
 * Wraps an AnnotationFilterType as a choice that shows a localized label and carries a fixed
 * resource key. fromKey maps a key back to one of the six shared instances, and two choices are
 * equal when they wrap equal types.
 */
package com.valvonex.bitmapview.client;

public final class FilterTypeChoice {
  private static final String typeKeys[] = {
    "AnnFilterTypeReviewState", "AnnFilterTypeAuthor", "AnnFilterTypeAuthorReviewState",
    "AnnFilterTypeComplex", "AnnFilterTypeCustom", "AnnFilterTypeOther"
  };

  /**
   * Labels are looked up once, when the class loads, and exist only for the first three keys, so
   * toString returns null for the complex, custom and other types.
   */
  private static final String typeLabels[] = 
  {
    com.valvonex.core.Messages.getMessage(typeKeys[0]),
    com.valvonex.core.Messages.getMessage(typeKeys[1]),
    com.valvonex.core.Messages.getMessage(typeKeys[2])
  };
  
  public static final FilterTypeChoice REVIEW_STATE   = new FilterTypeChoice(AnnotationFilterType.AnnFilterTypeReviewState);
  public static final FilterTypeChoice AUTHOR         = new FilterTypeChoice(AnnotationFilterType.AnnFilterTypeAuthor);
  public static final FilterTypeChoice AUTHOR_REVIEW_STATE = new FilterTypeChoice(AnnotationFilterType.AnnFilterTypeAuthorReviewState);
  public static final FilterTypeChoice COMPLEX        = new FilterTypeChoice(AnnotationFilterType.AnnFilterTypeComplex);
  public static final FilterTypeChoice CUSTOM         = new FilterTypeChoice(AnnotationFilterType.AnnFilterTypeCustom);
  private static FilterTypeChoice OTHER   = new FilterTypeChoice(AnnotationFilterType.AnnFilterTypeOther);
  
  /**
   * This array must come after the constants it lists, because static initializers run top to
   * bottom and an earlier position would capture nulls.
   */
  private static final FilterTypeChoice[] ALL_TYPES = { REVIEW_STATE, AUTHOR, AUTHOR_REVIEW_STATE, 
        COMPLEX, CUSTOM, OTHER };
  
  private AnnotationFilterType type;
  
  private FilterTypeChoice(AnnotationFilterType aType)
  {
    this.type = aType;
  }
  
  public boolean equals(Object obj)
  {
    if (obj instanceof FilterTypeChoice)
    {
      FilterTypeChoice other = (FilterTypeChoice)obj;
      return (this.type.equals(other.type));
    }
    
    return false;
  }
  
  private AnnotationFilterType getType()
  {
    return this.type;
  }
  
  public String toString()
  {
    switch (this.type)
    {
      case AnnFilterTypeReviewState:
        return typeLabels[0];
      case AnnFilterTypeAuthor:
        return typeLabels[1];
      case AnnFilterTypeAuthorReviewState:
        return typeLabels[2];
      case AnnFilterTypeComplex:
        return null;
      case AnnFilterTypeCustom:
        return null;
      case AnnFilterTypeOther:
        return null;
      default:
        return null;
    }
  }
  
  /**
   * Each case returns the typeKeys entry at the matching index; for example, AnnFilterTypeCustom
   * gives typeKeys[4].
   */
  public String getKey()
  {
    switch (this.type)
    {
      case AnnFilterTypeReviewState:
        return typeKeys[0];
      case AnnFilterTypeAuthor:
        return typeKeys[1];
      case AnnFilterTypeAuthorReviewState:
        return typeKeys[2];
      case AnnFilterTypeComplex:
        return typeKeys[3];
      case AnnFilterTypeCustom:
        return typeKeys[4];
      case AnnFilterTypeOther:
        return typeKeys[5];
      default:
        return null;
    }
  }
  
  /**
   * Walks ALL_TYPES in order and returns the first match. It returns null when nothing matches,
   * including for a null key, since String.equals(null) is false.
   */
  public static FilterTypeChoice fromKey(String theKey)
  {
    for (int i = 0; i < ALL_TYPES.length; i++)
    {
      if (ALL_TYPES[i].getKey().equals(theKey))
        return ALL_TYPES[i];
    }
    
    return null;
  }

}
