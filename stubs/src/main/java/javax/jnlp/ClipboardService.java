/*
 * Stand-in for javax.jnlp.ClipboardService of the Java Web Start API (javaws.jar / jnlp.jar,
 * no longer shipped with the JDK and not on Maven Central). Only the members the viewer calls.
 */
package javax.jnlp;

import java.awt.datatransfer.Transferable;

public interface ClipboardService {

	Transferable getContents();

	void setContents(Transferable contents);
}
