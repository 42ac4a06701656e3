package com.valvonex.bitmapview.client;

import com.valvonex.core.Messages;

import java.util.Scanner;

/**
 * Static utility class
 * A container for static methods and properties to translate report output
 */
public final class ReportTextTranslator {
	
	private static String[] barcodeLabels = {"Decoded Value:", "Decoded ValueLeft/Bottom:", "Decoded Value Left/Bottom:", "Decoded ValueRight/Top:", "Decoded Value Right/Top:",
											"Type:", "Grade:", "Decodability:", "Symbol Contrast:", "Min Edge Contrast:", "Modulation:", "Defects:",
											"Decode:", "Min Reflectance:", "Max Reflectance:", "Magnification:", "BWR:", "Axial Non-Uniformity:",
											"Grid Non-Uniformity:", "Fixed Pattern Damage:", "Unused Error Correction:"};
	/**
	 * Parallel to barcodeLabels by index and length; a null key drops lines with that label from
	 * the output.
	 */
	private static String[] barcodeKeys = {"BarcodeValue", "BarcodeValueLeftBottom", "BarcodeValueLeftBottom", "BarcodeValueRightTop", "BarcodeValueRightTop",
											"BarcodeType", "BarcodeGrade", null, null, null, null, null,
											null, null, null, "BarcodeMagnification", "BarcodeBWR", null,
											null, null, null};
	private static final String TRANSLATION_LABEL = "Translation:";
	private static String[] brailleLabels = {"Language:", "Lines:", "Letters:", "Dots:", "Dot H:", "Dot V:", "Character:", "Word:", "Line:", TRANSLATION_LABEL};
	/**
	 * Only the Language and Translation lines have keys, so all other Braille lines are dropped.
	 */
	private static String[] brailleKeys = {"BrailleSelLang", null, null, null, null, null, null, null, null, "BrailleTranslation"};

	private static String[] textCompareLabels = {"Type:", "Master:", "Sample:"};
	private static String[] textCompareKeys = {"TextCompareType", "TextCompareMaster", "TextCompareSample"};
	private static String[] textCompareTypeLabels = {"Bold", "Case", "Change", "Color", "Deletion", "Size", "Space", "Sub/Super", "Font Type", "Hyphen", "Insertion", "Italic", "Location", "Underline"};
	/**
	 * Parallel to textCompareTypeLabels; a value that exactly equals the label at index i is
	 * replaced by the message for key i.
	 */
	private static String[] textCompareTypeKeys = {"TextCompareTypeBold", "TextCompareTypeCase", "TextCompareTypeChange", "TextCompareTypeColor", "TextCompareTypeDeletion", "TextCompareTypeSize", "TextCompareTypeSpace", "TextCompareTypeSubSuper", "TextCompareTypeFontType", "TextCompareTypeHyphen", "TextCompareTypeInsertion", "TextCompareTypeItalic", "TextCompareTypeLocation", "TextCompareTypeUnderline"};
			
	
	/**
	 * Each line is checked against the labels in order, and the first label that starts the line
	 * and has a non-null key wins. Lines without such a label are dropped unless the trigger label
	 * was the last keyed label seen. values and transValues are parallel and may both be null to
	 * skip value translation. The report must not be null.
	 */
	private static String translateLines(String report, String[] labels, String[] labelKeys, String[] values, String[] transValues, String newValueTriggerLabel){
		StringBuffer translatedReport = new StringBuffer();
		Scanner scanner = new Scanner(report);
		boolean newValueTrigger = false;
		String line;
		while (scanner.hasNextLine()){
			line = scanner.nextLine();
			int l;
			for (l = 0; l < labels.length; l++){
				if (line.startsWith(labels[l]) && labelKeys[l] != null) {
					translatedReport.append(Messages.getMessage(labelKeys[l]));
					String value = line.substring(labels[l].length()).trim();
					if (value.length() > 0) {
						if (values != null){
							for (int v = 0; v < values.length; v++){
								if (value.equals(values[v])){
									value = Messages.getMessage(transValues[v]);
									break;
								}
							}
						}
						translatedReport.append(" ");
						translatedReport.append(value);
					}
					translatedReport.append("\n");
					// Every keyed line resets the trigger, so copying stops at the next keyed
					// label.
					newValueTrigger = labels[l].equals(newValueTriggerLabel);
					break;
				}
			}
			// The loop ran to the end, so no keyed label matched; lines starting only with an
			// unkeyed label also land here.
			if (l == labels.length && newValueTrigger){
				// Unlabelled lines after the trigger label are copied unchanged
				translatedReport.append(line);
				translatedReport.append("\n");
			}
		}
		scanner.close();
		return translatedReport.toString();
	}

	/**
	 * Translate a multi-line barcode report String (values and headers only)
	 * @param barcodeReport barcode report String in US English, one item per line
	 * @return translated barcode report text, with headers as labels and values (and similar items) as values translated to keys
	 */
	static String decodeBarcodeReport(String barcodeReport){
		return translateLines(barcodeReport, barcodeLabels, barcodeKeys, null, null, null);
	}

	/**
	 * Translate a multi-line Braille report String (headers and translated text only)
	 * @param brailleReport the report text to translate, one item per line
	 * @return translated Braille report text, with headers as keys and translation as text with original spacing
	 */
	static String decodeBrailleReport(String brailleReport){
		return translateLines(brailleReport, brailleLabels, brailleKeys, null, null, TRANSLATION_LABEL);
	}

	/**
	 * Translate a multi-line TextCompare text difference report String (values and headers only)
	 * @param textCompareReport the report text to translate, one item per line
	 * @return translated text difference report text, with headers as labels and values (and similar items) as values translated to keys
	 */
	static String decodeTextCompareReport(String textCompareReport){
		return translateLines(textCompareReport, textCompareLabels, textCompareKeys, textCompareTypeLabels, textCompareTypeKeys, null);
	}

}
