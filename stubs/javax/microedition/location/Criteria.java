/*
 * Stand-in for the device location API (JSR-179), which no registry serves: only the members the
 * program calls. Fixes come from the file named by the system property "location.fixes".
 */
package javax.microedition.location;

/**
 * Settings are dropped; JSR-179 keeps them.
 */
public class Criteria {
	public void setCostAllowed(boolean costAllowed) {
	}

	public void setSpeedAndCourseRequired(boolean required) {
	}

	public void setHorizontalAccuracy(int accuracy) {
	}

	public void setAltitudeRequired(boolean required) {
	}
}
