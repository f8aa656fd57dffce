/*
 * Stand-in for the device location API (JSR-179), which no registry serves: only the members the
 * program calls. Fixes come from the file named by the system property "location.fixes".
 */
package javax.microedition.location;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class LocationProvider {
	private final BufferedReader fixes;

	private LocationProvider(BufferedReader fixes) {
		this.fixes = fixes;
	}

	public static LocationProvider getInstance(Criteria criteria) throws LocationException {
		String file = System.getProperty("location.fixes");
		if (file == null) {
			throw new LocationException("no location.fixes file set");
		}
		try {
			return new LocationProvider(new BufferedReader(new FileReader(file)));
		} catch (IOException e) {
			throw new LocationException(e.toString());
		}
	}

	/** The next fix of the file; at its end, a LocationException. */
	public Location getLocation(int timeout) throws LocationException {
		// The timeout is ignored; JSR-179 waits up to that many seconds.
		try {
			String line = fixes.readLine();
			if (line == null) {
				throw new LocationException("no more fixes");
			}
			return new Location(line);
		} catch (IOException e) {
			throw new LocationException(e.toString());
		}
	}
}
