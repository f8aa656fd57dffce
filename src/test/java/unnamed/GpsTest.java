/*
 * Runs the Bluetooth GPS source against a receiver that replays an NMEA file over and over,
 * reading fixes on a separate thread while the GPS form is shown. Checks that fixes reach the form
 * and the active track, and that the stop command ends the reader.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import eu.v7f.wmsbrowser.Emulator;
import eu.v7f.wmsbrowser.WMSBrowserMidlet;
import standin.GpsReceiverStandIn;

public class GpsTest {
	@Test
	public void bluetoothReceiverFillsTheGpsFormAndTheTrackUntilStop() throws Exception {
		GpsReceiverStandIn.start("src/test/resources/track.nmea", true);
		WMSBrowserMidlet m = Emulator.start();
		m.get_gpsRefreshSpeed().setValue(1);
		// Index 1 of the GPS group selects the Bluetooth scanner, as the instanceof check below
		// confirms.
		m.get_gpsGroup().setSelectedIndex(1, true);
		m.startGps();
		final GpsSource gps = m.gpsSource;
		assertTrue(gps instanceof GpsBluetoothScanner);
		gps.running = true; // as run() sets it, behind the expiry check
		Thread reader = new Thread(new Runnable() {
			public void run() {
				gps.acquireFix();
			}
		});
		reader.start();
		m.commandAction(m.get_gpsCommand(), m.get_startForm());
		assertSame(m.get_gpsForm(), Emulator.waitFor(m.get_gpsForm()));
		// Polls up to 300 times 100 ms, 30 s in all, for at least two track points.
		for (int i = 0; i < 300 && m.activeTrack.points.size() < 2; i++) {
			Thread.sleep(100);
		}
		assertTrue(m.activeTrack.points.size() >= 2);
		assertTrue(((GpsBluetoothScanner) gps).gpsUrl.startsWith("btspp://"));
		assertEquals("230394", gps.date);
		TrackPoint p = (TrackPoint) m.activeTrack.points.firstElement();
		assertEquals(48.1173, p.getLatitude(), 1e-4);
		assertEquals(11.5167, p.getLongitude(), 1e-4);

		m.commandAction(m.get_stopGPSCommand(), m.get_gpsForm());
		// The stop command must end acquireFix within the 5 s join, after which the quality label
		// reads "No BT".
		reader.join(5000);
		assertFalse(reader.isAlive());
		assertEquals("No BT", m.get_gpsQual().getText());
	}
}
