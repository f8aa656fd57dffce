/*
 * Drives the waypoint form through its commands. A new waypoint is appended and edited through its
 * name, latitude and altitude fields, then measured from the position, navigated to and used to
 * center the map. The first waypoint then takes the current position, and both entries are
 * deleted. Each setString is followed by itemStateChanged, the call the asserts rely on to carry
 * the edit into the waypoint and list.
 */
package eu.v7f.wmsbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import unnamed.Waypoint;

public class WaypointsTest {
	@Test
	public void chooseEditNewCalculateNavigateCenterPlaceAndDelete() throws Exception {
		WMSBrowserMidlet m = Emulator.start();
		Form wf = m.get_waypointsForm();
		ChoiceGroup wps = m.get_wpGroup();
		m.commandAction(m.get_waypointCommand(), m.get_startForm());
		assertSame(wf, Emulator.waitFor(wf));
		// The list starts with one waypoint, so the new one lands at index 1 and becomes selected.
		assertEquals(1, wps.size());

		m.commandAction(m.get_wpNewCommand(), wf);
		assertEquals(2, wps.size());
		assertEquals(1, wps.getSelectedIndex());
		assertEquals("40.00000", m.get_wpLat().getString());
		assertEquals("-90.00000", m.get_wpLong().getString());
		Waypoint summit = m.currentWaypoint;

		m.get_wpName().setString("Summit");
		m.itemStateChanged(m.get_wpName());
		assertEquals("Summit", wps.getString(1));
		m.get_wpLat().setString("41");
		m.itemStateChanged(m.get_wpLat());
		// Metric choice index 1 reads the altitude in feet: 3280.84 ft is 1000 m, the value stored
		// in the waypoint.
		m.get_metricChoice().setSelectedIndex(1, true);
		m.get_wpAltitude().setString("3280.84");
		m.itemStateChanged(m.get_wpAltitude());
		assertEquals(1000, summit.altitude, 0.01);
		m.get_metricChoice().setSelectedIndex(0, true);

		Calendar c = Calendar.getInstance(TimeZone.getDefault());
		c.set(2026, Calendar.MARCH, 20, 12, 0, 0);
		m.get_sunDate().setDate(c.getTime());
		m.commandAction(m.get_calcCommand(), wf);
		// The waypoint now lies one degree of latitude due north of the reference position, which
		// gives heading 0.0 and 111.226 km.
		assertEquals("0.0", m.get_wpHeading().getText());
		assertEquals("111.226", m.get_wpDistance().getText());
		assertTrue(m.get_dayLength().getText().startsWith("12:"));
		assertTrue(m.get_sunRiseSet().getText().indexOf(" / ") > 0);

		m.commandAction(m.get_navToComand(), wf);
		assertSame(summit, m.navTarget);
		assertSame(WMSBrowserMidlet.mapCanvas, Emulator.waitFor(WMSBrowserMidlet.mapCanvas));
		m.commandAction(m.get_waypointCommand(), WMSBrowserMidlet.mapCanvas);
		m.commandAction(m.get_stopNavCommand(), wf);
		assertNull(m.navTarget);

		m.commandAction(m.get_wpCenterCommand(), wf);
		assertEquals(41, WMSBrowserMidlet.mapCanvas.server.centerLat, 1e-5);
		m.commandAction(m.get_waypointCommand(), WMSBrowserMidlet.mapCanvas);

		wps.setSelectedIndex(0, true);
		m.itemStateChanged(wps);
		// The map center, left at latitude 41 by the centering step, is written into the first
		// waypoint and its latitude field.
		m.commandAction(m.get_curPosCommand(), wf);
		assertEquals(41, ((Waypoint) Waypoint.waypoints.elementAt(0)).getLatitude(), 1e-5);
		assertEquals("41.00000", m.get_wpLat().getString());

		m.commandAction(m.get_delCommand(), wf);
		assertEquals(1, wps.size());
		assertEquals("Summit", wps.getString(0));
		m.commandAction(m.get_delCommand(), wf);
		// Deleting the last entry still leaves one waypoint, at latitude 0.
		assertEquals(1, Waypoint.waypoints.size());
		assertEquals(0, m.currentWaypoint.getLatitude(), 0);
	}
}
