/*
 * Turns plain-text reports into localized text, one line at a time. There are three kinds:
 * barcode, translation and text comparison. A line that starts with a known label is rewritten as
 * the localized field name plus the trimmed value after the label. Lines with no matching label,
 * or whose label maps to null, are dropped. Each label array is matched by index to its field-name
 * array, so the two must keep the same length and order. For text comparison, a value found in the
 * type table is also localized. For translation, lines after the translation label are copied as
 * they are until another named label matches.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Messages;

import java.util.Scanner;

public final class ReportTextConverter {
    /**
     * Labels are tested as prefixes in array order and the first match with a field name wins.
     * Both spellings of each Left/Bottom and Right/Top label map to the same key.
     */
    static String[] barcodeLabels = new String[] {
        "Decoded Value:",
        "Decoded ValueLeft/Bottom:",
        "Decoded Value Left/Bottom:",
        "Decoded ValueRight/Top:",
        "Decoded Value Right/Top:",
        "Type:",
        "Grade:",
        "Decodability:",
        "Symbol Contrast:",
        "Min Edge Contrast:",
        "Modulation:",
        "Defects:",
        "Decode:",
        "Min Reflectance:",
        "Max Reflectance:",
        "Magnification:",
        "BWR:",
        "Axial Non-Uniformity:",
        "Grid Non-Uniformity:",
        "Fixed Pattern Damage:",
        "Unused Error Correction:"
    };

    /**
     * A null entry drops lines with that label from the output.
     */
    static String[] barcodeFieldNames = new String[] {
        "BarcodeValue",                 // "Decoded Value:"
        "BarcodeValueLeftBottom",       // "Decoded ValueLeft/Bottom:"
        "BarcodeValueLeftBottom",       // "Decoded Value Left/Bottom:"
        "BarcodeValueRightTop",         // "Decoded ValueRight/Top:"
        "BarcodeValueRightTop",         // "Decoded Value Right/Top:"
        "BarcodeType",                  // "Type:"
        "BarcodeGrade",                 // "Grade:"
        null,                           // "Decodability:"
        null,                           // "Symbol Contrast:"
        null,                           // "Min Edge Contrast:"
        null,                           // "Modulation:"
        null,                           // "Defects:"
        null,                           // "Decode:"
        null,                           // "Min Reflectance:"
        null,                           // "Max Reflectance:"
        "BarcodeMagnification",         // "Magnification:"
        "BarcodeBWR",                   // "BWR:"
        null,                           // "Axial Non-Uniformity:"
        null,                           // "Grid Non-Uniformity:"
        null,                           // "Fixed Pattern Damage:"
        null,                           // "Unused Error Correction:"
    };

    /**
     * Serves both as the last translation label and as the marker that turns on verbatim copying
     * of the following lines.
     */
    private static final String translationPrefix = "Translation:";
    static String[] translationLabels = new String[] {
        "Language:",
        "Lines:",
        "Letters:",
        "Dots:",
        "Dot H:",
        "Dot V:",
        "Character:",
        "Word:",
        "Line:",
        translationPrefix
    };

    static String[] brailleFieldNames = new String[] {
        "BrailleSelLang",           // "Language:",
        null,                       // "Lines:",
        null,                       // "Letters:",
        null,                       // "Dots:",
        null,                       // "Dot H:",
        null,                       // "Dot V:",
        null,                       // "Character:",
        null,                       // "Word:",
        null,                       // "Line:",
        "BrailleTranslation"
    };

    static String[] textCompareLabels = new String[] {
        "Type:",
        "Master:",
        "Sample:"
    };

    static String[] textCompareFieldNames = new String[] {
        "TextCompareType",   //"Type:",
        "TextCompareMaster", //"Master:",
        "TextCompareSample", //"Sample"
    };

    /**
     * Matched against the whole trimmed value, e.g. "Sub/Super" is replaced by the message for
     * TextCompareTypeSubSuper; any other value is kept as it is.
     */
    static String[] textCompareTypeLabels = new String[] {
        "Bold",
        "Case",
        "Change",
        "Color",
        "Deletion",
        "Size",
        "Space",
        "Sub/Super",
        "Font Type",
        "Hyphen",
        "Insertion",
        "Italic",
        "Location",
        "Underline"
    };

    static String[] textCompareTypeKeys = new String[] {
        "TextCompareTypeBold",
        "TextCompareTypeCase",
        "TextCompareTypeChange",
        "TextCompareTypeColor",
        "TextCompareTypeDeletion",
        "TextCompareTypeSize",
        "TextCompareTypeSpace",
        "TextCompareTypeSubSuper",
        "TextCompareTypeFontType",
        "TextCompareTypeHyphen",
        "TextCompareTypeInsertion",
        "TextCompareTypeItalic",
        "TextCompareTypeLocation",
        "TextCompareTypeUnderline"
    };

    /**
     * For example, with the text-compare tables the line "Type: Bold" becomes the message for
     * TextCompareType, a space, the message for TextCompareTypeBold, and a newline. A label with
     * an empty value yields only the localized name and a newline. Empty input gives an empty
     * string.
     */
    private static String decodeReport(String p_text, String[] p_labels, String[] p_fieldNames, String[] p_labels2, String[] p_fieldNames2, String repeatable) {
        StringBuffer buf = new StringBuffer();
        boolean repeating = false;
        Scanner scanner = new Scanner(p_text);
        while (scanner.hasNextLine()) {
            String line = scanner.nextLine();
            int i = 0;
            // A label whose field name is null does not stop the loop, so later labels are still
            // tried for the same line.
            for (; i < p_labels.length; ++i) {
                String lab = p_labels[i];
                if (line.startsWith(lab)) {
                    if (p_fieldNames[i] != null) {
                        String labvalue = Messages.getString(p_fieldNames[i]);
                        buf.append(labvalue);
                        String val = line.substring(lab.length()).trim();
                        if (val.length() > 0) {
                            // see if the value needs to be translated:
                            if (p_labels2 != null) {
                                for (int j=0; j < p_labels2.length; ++j) {
                                    if (val.equals(p_labels2[j])) {
                                        val = Messages.getString(p_fieldNames2[j]);
                                        break;
                                    }
                                }
                            }
                            buf.append(" ");                    
                            buf.append(val);
                        }
                        buf.append("\n");
                        // Set only when the matched label equals repeatable; with a null
                        // repeatable it is always false. Lines matching only null-mapped labels do
                        // not reset it.
                        repeating = lab.equals(repeatable);
                        break;
                    }
                }
            }
            // i reaches the array length only when no label with a field name matched.
            if (i == p_labels.length && repeating) {
                // assume this is still part of the same section:
                buf.append(line);
                buf.append("\n");
            }
        }
        scanner.close();
        return buf.toString();        
    }

    static String decodeBarcodeReport(String p_text) {
        return decodeReport(p_text, barcodeLabels, barcodeFieldNames, null, null, null);
    }

    static String decodeTranslationReport(String p_text) {
        return decodeReport(p_text, translationLabels, brailleFieldNames, null, null, translationPrefix);
    }

    static String decodeTextCompareReport(String p_text) {
        return decodeReport(p_text, textCompareLabels, textCompareFieldNames, textCompareTypeLabels, textCompareTypeKeys, null);
    }
}
