/*
 * Stand-in for the device location API (JSR-179), which no registry serves: only the members the
 * program calls. Fixes come from the file named by the system property "location.fixes".
 */
package javax.microedition.location;

public class LocationException extends Exception {
	public LocationException(String message) {
		super(message);
	}
}
