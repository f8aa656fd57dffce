/*
 * Stand-in for the device location API (JSR-179), which no registry serves: only the members the
 * program calls. Fixes come from the file named by the system property "location.fixes".
 */
package javax.microedition.location;

/** One fix: a line "lat,lon,altitude m,speed m/s,course degrees"; any other line is an invalid fix. */
public class Location {
	private QualifiedCoordinates coordinates;
	private float speed;
	private float course;

	Location(String line) {
		String[] f = line.trim().split(",");
		try {
			coordinates = new QualifiedCoordinates(Double.parseDouble(f[0]), Double.parseDouble(f[1]), Float.parseFloat(f[2]));
			speed = Float.parseFloat(f[3]);
			course = Float.parseFloat(f[4]);
		} catch (RuntimeException e) {
			coordinates = null;
		}
	}

	public boolean isValid() {
		return coordinates != null;
	}

	public QualifiedCoordinates getQualifiedCoordinates() {
		return coordinates;
	}

	public float getSpeed() {
		return speed;
	}

	public float getCourse() {
		return course;
	}
}
