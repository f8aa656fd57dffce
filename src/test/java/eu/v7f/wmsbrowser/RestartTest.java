/*
 * Checks what survives an exit and a new start. It changes options, renames the server entry, adds
 * a waypoint, closes a three-point track and lets the map fetch one image, then exits and expects
 * every value back, including the track's points and the one cached image. A second round fills a
 * cache of ten, changes the alarm distance and exits. The next start must still show the values
 * from the earlier save.
 */
package eu.v7f.wmsbrowser;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.Track;
import unnamed.TrackPoint;
import unnamed.Waypoint;

public class RestartTest {
	@Test
	public void optionsServersWaypointsTracksAndCacheComeBackAfterExit() throws Exception {
		WMSBrowserMidlet m = Emulator.start();
		m.get_fullscreenGroup().setSelectedIndex(1, true);
		m.itemStateChanged(m.get_fullscreenGroup());
		m.get_showPos().setSelectedIndex(1, true);
		m.get_metricChoice().setSelectedIndex(1, true);
		m.get_gpsRefreshSpeed().setValue(3);
		m.get_cacheSize().setValue(3);
		// itemStateChanged is called by hand because values set from code do not notify the item
		// listener.
		m.itemStateChanged(m.get_cacheSize());
		m.get_storeCache().setSelectedIndex(1, true);
		m.get_alarmDistance().setString("50");
		m.get_name().setString("Field");
		m.itemStateChanged(m.get_name());

		m.get_waypointsForm();
		m.commandAction(m.get_wpNewCommand(), m.get_waypointsForm());
		m.get_wpName().setString("Camp");
		m.itemStateChanged(m.get_wpName());

		for (int i = 0; i < 3; i++) {
			m.activeTrack.points.addElement(new TrackPoint(40 + i * 0.01, -90, 100 + i, 5, 1000L * i));
		}
		m.get_trackForm();
		m.commandAction(m.get_closeTrackCommand(), m.get_trackForm());

		m.commandAction(m.get_mapCommand(), m.get_startForm());
		// Waits up to 10 s for the fetch thread to store the image.
		for (int i = 0; i < 100 && WMSBrowserMidlet.mapCanvas.tileCache.size() == 0; i++) {
			Thread.sleep(100);
		}
		assertEquals(1, WMSBrowserMidlet.mapCanvas.tileCache.size());
		m.commandAction(m.get_backToStartCommand(), WMSBrowserMidlet.mapCanvas);
		m.get_ySpan().setString("");
		m.commandAction(m.get_exitCommand(), m.get_startForm());

		m = Emulator.start();
		assertEquals(1, m.get_fullscreenGroup().getSelectedIndex());
		assertEquals(1, m.get_showPos().getSelectedIndex());
		assertEquals(1, m.get_metricChoice().getSelectedIndex());
		assertEquals(3, m.get_gpsRefreshSpeed().getValue());
		assertEquals(3, m.get_cacheSize().getValue());
		assertEquals(1, m.get_storeCache().getSelectedIndex());
		assertEquals("50", m.get_alarmDistance().getString());
		assertEquals("Field", m.get_activeServer().getString(3));
		assertEquals("Field", m.get_name().getString());
		assertEquals("Camp", ((Waypoint) Waypoint.waypoints.lastElement()).name);
		// After the restart there is one saved track, the one closed before exit, whose last point
		// has altitude 100 + 2 = 102.
		assertEquals(1, Track.tracks.size());
		Track t = (Track) Track.tracks.firstElement();
		t.load(null);
		assertEquals(3, t.points.size());
		assertEquals(102, ((TrackPoint) t.points.lastElement()).altitude, 0.01);
		// With storeCache at index 1, the cached image is present again after the restart.
		assertEquals(1, WMSBrowserMidlet.mapCanvas.tileCache.size());

		// a settings record too large for the store keeps the one saved before
		m.get_cacheSize().setValue(10);
		m.itemStateChanged(m.get_cacheSize());
		// Each pass sets another x center so the map asks for a new URL, then waits while the
		// cache still holds i entries; with a limit of 10, the cache ends with ten.
		for (int i = 0; i < 10; i++) {
			m.get_xCenter().setString("" + i);
			m.commandAction(m.get_mapCommand(), m.get_startForm());
			for (int j = 0; j < 100 && WMSBrowserMidlet.mapCanvas.tileCache.size() == i; j++) {
				Thread.sleep(100);
			}
			m.commandAction(m.get_backToStartCommand(), WMSBrowserMidlet.mapCanvas);
		}
		assertEquals(10, WMSBrowserMidlet.mapCanvas.tileCache.size());
		m.get_alarmDistance().setString("70");
		m.commandAction(m.get_exitCommand(), m.get_startForm());

		m = Emulator.start();
		assertEquals("50", m.get_alarmDistance().getString());
		assertEquals("Field", m.get_name().getString());
	}
}
