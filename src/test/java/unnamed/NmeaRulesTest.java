/*
 * Streams a sentence file once to the Bluetooth scanner and reads it on the test thread until the
 * stream ends. Then checks how RMC, VTG and GGA fields, hemisphere signs, imperial display units
 * and one malformed sentence are handled.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import eu.v7f.wmsbrowser.Emulator;
import eu.v7f.wmsbrowser.WMSBrowserMidlet;
import standin.GpsReceiverStandIn;

public class NmeaRulesTest {
	@Test
	public void rmcVtgGgaSignsAndABadSentence() throws Exception {
		GpsReceiverStandIn.start("src/test/resources/rules.nmea", false);
		WMSBrowserMidlet m = Emulator.start();
		m.get_gpsGroup().setSelectedIndex(1, true);
		m.get_metricChoice().setSelectedIndex(1, true);
		m.startGps();
		GpsBluetoothScanner gps = (GpsBluetoothScanner) m.gpsSource;
		gps.acquireFix();

		assertEquals(84.4, gps.heading, 1e-9);
		assertEquals("230395", gps.date);
		assertEquals(41.5, gps.speed, 1e-9);
		// The imperial display converts units: 41.5 km/h shows as 25.78 mph, and the 545.4 m
		// altitude as 1789.3 ft.
		assertTrue(m.get_gpsVel().getText().startsWith("25.78"));
		assertEquals("230394/123519", m.get_gpsDT().getText());
		assertEquals("08", m.get_gpsSats().getText());
		assertEquals("0.9", m.get_gpsAcc().getText());
		assertTrue(m.get_gpsAlt().getText().startsWith("1789.3"));
		assertEquals(545.4, gps.altitude, 1e-9);
		// South and west turn negative. 33°48.500' is 33 + 48.5/60 = 33.808333, and 70°38.250' is
		// 70.6375.
		assertEquals(-33.808333, gps.latitude, 1e-6);
		assertEquals(-70.6375, gps.longitude, 1e-6);
		assertEquals("33d48.500'S ", m.get_gpsLat().getText());
		assertEquals("070d38.250'W", m.get_gpsLong().getText());
		assertEquals(1, m.activeTrack.points.size());
		// The malformed sentence is reported in the info text, and the read goes on to the end of
		// the stream.
		assertTrue(m.get_info().getString().indexOf("read: java.lang.NumberFormatException") > 0);
		assertEquals("No BT", m.get_gpsQual().getText());
	}
}
