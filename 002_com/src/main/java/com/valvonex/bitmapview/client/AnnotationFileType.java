package com.valvonex.bitmapview.client;

/**
 * Annotation types.
 */
public final class AnnotationFileType {

  private static int NONE = -1;
  private static int ANY = 0;
  private static int BARCODE = 1;
  private static int BRAILLE = 2;
  private static int SPELLING = 3;
  private static int ARTWORK = 4;
  private static int TEXT = 5;
  private static int EDITOR = 6;
  private static int ACROBAT = 7;
  private static int EXTERNAL = 8;

  private static final String[] suffixes = {

    "-barcode.xfdf",
    "-braille.xfdf",
    "-spelling.xfdf",
    "-artwork.xfdf",
    "-text.xfdf",
    "-editor.xfdf",
    "-acrobat.xfdf",
    "-ext.xfdf"
  };

  private static final int[] typeCodes = {
      
    BARCODE,
    BRAILLE,
    SPELLING,
    ARTWORK,
    TEXT,
    EDITOR,
    ACROBAT,
    EXTERNAL
  };

  /**
   * Determines the type based on the file name suffix, or NONE.
   * fileName is the name of the file, or full path
   * @return the constant for the type, or NONE
   */
  public static int findFileType(String fileName) {
    
    // Suffixes and typeCodes are parallel arrays, so entry i of one belongs to entry i of the
    // other. Extend both together and in the same order. ANY is never returned.
    for (int i=0; i<suffixes.length; i++) {

      String suffix = suffixes[i];
      // The name is lower-cased before matching, so every suffix must stay lower case. A null
      // fileName throws here.
      if (fileName.toLowerCase().endsWith(suffix)) {

        return typeCodes[i];
      }
    }
    return NONE;
  }
}
