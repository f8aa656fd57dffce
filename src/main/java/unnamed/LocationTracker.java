/*
 * Polls a JSR-179 location provider and copies each valid fix into the inherited GPS fields and
 * the midlet's GPS text fields. acquireFix first marks GPS as enabled and available. It then loops
 * once a second: it checks the midlet's stop flag, requests a location, converts units, updates
 * the display and calls tick() on success. Any exception ends the loop and reports the error
 * through the midlet.
 */
package unnamed;

import eu.v7f.wmsbrowser.WMSBrowserMidlet;

import javax.microedition.location.Coordinates;
import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationException;
import javax.microedition.location.LocationProvider;

/**
 * GPS tracking using the JSR-179 API.
 */
public final class LocationTracker extends GpsSource {

    /**
     * The midlet passed here is the one whose stop flag and form fields the polling loop reads and
     * writes.
     */
    public LocationTracker(WMSBrowserMidlet midlet) {
        super(midlet);
    }

    /**
     * Runs until the midlet sets stopGpsRequested or an exception ends the loop, and always returns
     * false; it blocks the calling thread, polling once a second.
     */
    public final boolean acquireFix() {
        midlet.appendInfo("JSR179 ");
        try {
            Criteria criteria = new Criteria();
            criteria.setCostAllowed(true);
            criteria.setSpeedAndCourseRequired(true);
            // JSR-179 horizontal accuracy is in meters, so fixes within 500 m are acceptable.
            criteria.setHorizontalAccuracy(500);
            criteria.setAltitudeRequired(true);
            // getInstance returns null when no provider matches the criteria, and the first
            // getLocation call then throws, which the outer catch reports.
            LocationProvider locationProvider = LocationProvider.getInstance(criteria);
            gpsEnabled = true;
            gpsAvailable = true;
            statusText = "?";
            do {
                // stop polling once the midlet raises the flag
                if (midlet.stopGpsRequested) {
                    // Resetting the flag keeps the next call from stopping at once.
                    midlet.stopGpsRequested = false;
                    return false;
                }
                Location location = null;
                try {
                    // A timeout of -1 uses the implementation's default, and a LocationException
                    // just counts as a missed fix.
                    location = locationProvider.getLocation(-1);
                } catch (LocationException ignored) {
                }
                if (location != null && location.isValid()) {
                    reception = "1";
                    heading = location.getCourse();
                    // Converts m/s to km/h, for example 10 m/s gives 10 / 1000 * 3600 = 36.
                    speed = (location.getSpeed() / 1000D) * 3600D;
                    Coordinates coordinates = location.getQualifiedCoordinates();
                    altitude = coordinates.getAltitude();
                    longitude = coordinates.getLongitude();
                    latitude = coordinates.getLatitude();
                    // Index 1 of the metric choice switches speed and altitude to imperial units,
                    // while latitude and longitude stay unchanged.
                    if (midlet.get_metricChoice().getSelectedIndex() == 1) {
                        speed = MathUtil.metersToMiles(speed);
                        altitude = MathUtil.metersToFeet(altitude);
                    }
                    midlet.appendInfo(latitude + " " + longitude + " ");
                    midlet.get_gpsHeading().setText(heading + "");
                    midlet.get_gpsVel().setText(speed + "");
                    midlet.get_gpsAlt().setText(altitude + "");
                    midlet.get_gpsLat().setText(latitude + "");
                    midlet.get_gpsLong().setText(longitude + "");
                    tick();
                } else {
                    // Without a valid fix, only reception changes and the previous values stay
                    // shown.
                    reception = "0";
                }
                // An interrupt during sleep ends polling through the outer catch.
                Thread.sleep(1000L);
            } while (true);
        } catch (Exception exception) {
            midlet.showError("Location: " + exception);
        }
        return false;
    }
}
