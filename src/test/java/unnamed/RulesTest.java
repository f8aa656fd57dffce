/*
 * Rule-level checks of track statistics and pruning, sunrise and sunset, distance and bearing,
 * comma splitting, line reading, and loading points of interest from a file with a bad line. Most
 * tests call the classes directly. The pruning and file-loading tests start the MIDlet first.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

import eu.v7f.wmsbrowser.Emulator;
import eu.v7f.wmsbrowser.LatLong;
import eu.v7f.wmsbrowser.WMSBrowserMidlet;

public class RulesTest {
	@Test
	public void trackStatisticsOfEmptyAndSinglePointTracks() {
		Track t = new Track();
		// An empty track computes without error and leaves maxSpeed at 0.
		t.computeStats();
		assertEquals(0, t.maxSpeed, 0);
		t.points.addElement(new TrackPoint(1, 2, 300, 7, 0));
		t.computeStats();
		// With one point, the average speed and minimum altitude are that point's values, and the
		// distance stays 0.
		assertEquals(7, t.averageSpeed, 1e-6);
		assertEquals(300, t.minAltitude, 1e-6);
		assertEquals(0, t.totalDistance, 0);
	}

	@Test
	public void trackKeepsAThousandPointsByDroppingTheNearestAndSkipsStandingStill() throws Exception {
		WMSBrowserMidlet m = Emulator.start();
		// Index 1 starts the Bluetooth scanner as the GPS source before points are added.
		m.get_gpsGroup().setSelectedIndex(1, true);
		m.startGps();
		Track t = new Track();
		for (int i = 0; i < 1000; i++) {
			// Point 500 is pulled to 4.99001, only 0.00001° from point 499 at 4.99, which makes it
			// the closest pair in the track. The seeded points carry times 0 to 999.
			t.points.addElement(new TrackPoint(i * 0.01 + (i == 500 ? -0.00999 : 0), 0, 0, 0, i));
		}
		TrackPoint close = (TrackPoint) t.points.elementAt(500);
		// A track already holding 1000 points drops point 500 instead of growing.
		t.addPoint(20, 0, 0, 0);
		assertEquals(1000, t.points.size());
		assertTrue(!t.points.contains(close));
		assertEquals(20, ((TrackPoint) t.points.lastElement()).getLatitude(), 1e-6);

		// A point only 0.00001° past the last one keeps the count at 1000. The last point's time
		// is above 999, which shows it came from addPoint and not from the seed.
		t.addPoint(20.00001, 0, 0, 0);
		assertEquals(1000, t.points.size());
		assertTrue(((TrackPoint) t.points.lastElement()).time > 1000);
	}

	/**
	 * Converts "h:mm" to minutes, so "3:12" gives 192.
	 */
	private static int minutes(String hhmm) {
		String[] f = MathUtil.split(hhmm.trim(), ":");
		return Integer.parseInt(f[0]) * 60 + Integer.parseInt(f[1]);
	}

	@Test
	public void sunTimesAndDayLength() {
		// The UTC default zone fixes the expected clock times, and each time is checked within 5
		// minutes.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		Calendar c = Calendar.getInstance();
		c.set(2026, Calendar.JUNE, 21);
		LatLong munich = new LatLong(48.137, 11.576);
		String[] riseSet = MathUtil.split(SunCalc.getSunriseSunsetText(c, munich), " / ");
		assertEquals(3 * 60 + 12, minutes(riseSet[0]), 5);
		assertEquals(19 * 60 + 16, minutes(riseSet[1]), 5);
		String dayLength = SunCalc.getSunriseText(c, munich);
		// The day length is the text before the first space. The value in parentheses is expected
		// near 41 minutes.
		assertEquals(16 * 60 + 4, minutes(dayLength.substring(0, dayLength.indexOf(' '))), 5);
		assertEquals(41, minutes(dayLength.substring(dayLength.indexOf('(') + 1, dayLength.indexOf(')'))), 5);
		// At latitude 80 the day-length text starts with "0:00 " on both days set here.
		assertTrue(SunCalc.getSunriseText(c, new LatLong(80, 0)).startsWith("0:00 "));
		c.set(2026, Calendar.DECEMBER, 21);
		assertTrue(SunCalc.getSunriseText(c, new LatLong(80, 0)).startsWith("0:00 "));
	}

	@Test
	public void distanceAndBearing() {
		LatLong o = new LatLong(0, 0);
		// One degree along the equator is 111.226 km. Bearings are compass degrees clockwise from
		// north, so due east is 90 and due west is 270.
		assertEquals(111.226, LatLong.distance(o, new LatLong(0, 1)), 0.001);
		assertEquals(0, LatLong.bearing(o, new LatLong(1, 0)), 1e-6);
		assertEquals(90, LatLong.bearing(o, new LatLong(0, 1)), 1e-6);
		assertEquals(180, LatLong.bearing(o, new LatLong(-1, 0)), 1e-6);
		assertEquals(270, LatLong.bearing(o, new LatLong(0, -1)), 1e-6);
		assertEquals(45, LatLong.bearing(o, new LatLong(0.001, 0.001)), 0.01);
	}

	@Test
	public void csvReading() throws Exception {
		// Empty fields, including the trailing one, are kept, so "$GPGGA,,x," yields four fields.
		assertArrayEquals(new String[] {"$GPGGA", "", "x", ""}, MathUtil.split("$GPGGA,,x,", ","));
		DataInputStream in = new DataInputStream(new ByteArrayInputStream("a,b\r\nc".getBytes("UTF-8")));
		// readLine drops CR LF and returns the last line even without a terminator. Only the call
		// after that throws EOFException.
		assertEquals("a,b", MathUtil.readLine(in));
		assertEquals("c", MathUtil.readLine(in));
		try {
			MathUtil.readLine(in);
			throw new AssertionError("no EOFException");
		} catch (EOFException expected) {
		}

		WMSBrowserMidlet m = Emulator.start();
		Alert error = m.get_loadErrors();
		File bad = new File(Emulator.home, ".microemulator/filesystem/E:/bad.csv");
		FileOutputStream out = new FileOutputStream(bad);
		out.write("1.5,2.5,Good,Cat\r\n3.5,Bad line\r\n".getBytes("UTF-8"));
		out.close();
		Poi.pois.removeAllElements();
		Poi.loadPois("file:///E:/bad.csv");
		// The good line becomes one list entry. The two-field second line raises the error alert.
		assertEquals(1, m.get_poiList().size());
		assertSame(error, Emulator.waitFor(error));
		assertTrue(error.getString().startsWith("Error: "));
	}
}
