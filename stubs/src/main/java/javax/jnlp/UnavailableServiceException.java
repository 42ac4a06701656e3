/*
 * Stand-in for javax.jnlp.UnavailableServiceException of the Java Web Start API (javaws.jar /
 * jnlp.jar, no longer shipped with the JDK and not on Maven Central): what ServiceManager.lookup
 * throws when the service is not available.
 */
package javax.jnlp;

public class UnavailableServiceException extends Exception {

	public UnavailableServiceException(String message) {
		super(message);
	}
}
