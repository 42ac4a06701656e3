/*
 * Stand-in for javax.jnlp.ServiceManager of the Java Web Start API (javaws.jar / jnlp.jar,
 * no longer shipped with the JDK and not on Maven Central). Only lookup(String) is provided.
 * Outside Java Web Start no ServiceManagerStub is installed, so the real class reports every
 * service as unavailable; this stand-in does the same, and callers take their desktop path.
 */
package javax.jnlp;

public final class ServiceManager {

	private ServiceManager() {
	}

	public static Object lookup(String name) throws UnavailableServiceException {
		throw new UnavailableServiceException("uninitialized");
	}
}
