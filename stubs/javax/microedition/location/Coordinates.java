/*
 * Stand-in for the device location API (JSR-179), which no registry serves: only the members the
 * program calls. Fixes come from the file named by the system property "location.fixes".
 */
package javax.microedition.location;

public class Coordinates {
	private final double latitude;
	private final double longitude;
	private final float altitude;

	/**
	 * Unlike JSR-179, takes out-of-range coordinates without throwing.
	 */
	public Coordinates(double latitude, double longitude, float altitude) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.altitude = altitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public float getAltitude() {
		return altitude;
	}
}
