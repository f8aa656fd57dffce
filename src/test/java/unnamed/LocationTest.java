/*
 * Feeds the location-API GPS source from a file of fixes, then checks the GPS form, the active
 * track and the arrival alarm. The track helper starts the source, marks it running and reads
 * fixes on a new thread. The stop helper issues the stop command and fails if that thread is still
 * alive after a 5 s join.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

import eu.v7f.wmsbrowser.Emulator;
import eu.v7f.wmsbrowser.WMSBrowserMidlet;

public class LocationTest {
	private static Thread track(WMSBrowserMidlet m) {
		m.gpsSource = null;
		m.startGps();
		final GpsSource gps = m.gpsSource;
		gps.running = true; // as run() sets it, behind the expiry check
		Thread t = new Thread() {
			public void run() {
				gps.acquireFix();
			}
		};
		t.start();
		return t;
	}

	private static void stop(WMSBrowserMidlet m, Thread t) throws InterruptedException {
		m.commandAction(m.get_stopGPSCommand(), m.get_gpsForm());
		t.join(5000);
		assertFalse(t.isAlive());
	}

	@Test
	public void locationApiFillsTheGpsFormAndTheTrackUntilStop() throws Exception {
		System.setProperty("location.fixes", "src/test/resources/fixes.txt");
		WMSBrowserMidlet m = Emulator.start();
		m.get_gpsRefreshSpeed().setValue(1);
		// Index 2 of the GPS group selects the location-API source, which reads the file named by
		// location.fixes.
		m.get_gpsGroup().setSelectedIndex(2, true);
		Thread t = track(m);
		for (int i = 0; i < 100 && m.activeTrack.points.size() < 2; i++) {
			Thread.sleep(100);
		}
		stop(m, t);
		// The loop waited for two points before stopping. The form shows the last fix: latitude
		// 46.51, altitude 1510.0, speed 36.0 and heading 90.0.
		assertEquals(2, m.activeTrack.points.size());
		assertEquals(46.51, ((TrackPoint) m.activeTrack.points.lastElement()).getLatitude(), 1e-5);
		assertEquals("46.51", m.get_gpsLat().getText());
		assertEquals("1510.0", m.get_gpsAlt().getText());
		assertEquals("36.0", m.get_gpsVel().getText());
		assertEquals("90.0", m.get_gpsHeading().getText());
	}

	@Test
	public void arrivingNearTheTargetOrAPoiRaisesTheAlarm() throws Exception {
		System.setProperty("location.fixes", "src/test/resources/fixes.txt");
		WMSBrowserMidlet m = Emulator.start();
		m.get_gpsRefreshSpeed().setValue(1);
		m.get_gpsGroup().setSelectedIndex(2, true);
		// The alarm text names whichever target the fixes come within this distance of.
		m.get_alarmDistance().setString("100");
		Waypoint hut = new Waypoint(46.5005, 11.3, 0);
		hut.name = "Hut";
		Waypoint.waypoints.addElement(hut);
		m.get_waypointsForm();
		m.commandAction(m.get_waypointCommand(), m.get_startForm());
		// The list starts with one waypoint, so the hut added above sits at index 1 and becomes
		// the navigation target.
		m.get_wpGroup().setSelectedIndex(1, true);
		m.commandAction(m.get_navToComand(), m.get_waypointsForm());
		Alert alarm = m.get_distInfo();
		Thread t = track(m);
		assertSame(alarm, Emulator.waitFor(alarm));
		stop(m, t);
		assertEquals("You have arrived at: Hut...", alarm.getString());

		// Once navigation stops, the second run expects the point of interest's label. The loop
		// waits up to 10 s for it, because the alarm alert is already on screen from the first
		// part and waitFor cannot tell the runs apart.
		m.commandAction(m.get_stopNavCommand(), m.get_waypointsForm());
		Poi spring = new Poi();
		spring.setLatitude(46.5002);
		spring.setLongitude(11.3);
		spring.label = "Spring";
		Poi.pois.addElement(spring);
		t = track(m);
		for (int i = 0; i < 100 && alarm.getString().indexOf("Spring") < 0; i++) {
			Thread.sleep(100);
		}
		stop(m, t);
		assertEquals("You have arrived at: Spring...", alarm.getString());
	}
}
