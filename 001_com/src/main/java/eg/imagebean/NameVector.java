/*
 * Copies a string array into a Vector sized to the array's length, for membership tests.
 */
package eg.imagebean;

import java.util.Arrays;
import java.util.Vector;

final class NameVector extends Vector {

	NameVector(String[] names) {
		super(names.length);
		this.addAll(Arrays.asList(names));
	}

}
