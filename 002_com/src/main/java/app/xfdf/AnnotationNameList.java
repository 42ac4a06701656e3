/*
 * Copies a string array into a raw Vector, in array order, so tag names can be tested with
 * contains.
 */
package app.xfdf;

import java.util.Arrays;
import java.util.Vector;

final class AnnotationNameList extends Vector {
	AnnotationNameList(String[] names) {
		// A null array fails here; the exact capacity means addAll never regrows.
		super(names.length);
		addAll(Arrays.asList(names));
	}
}
