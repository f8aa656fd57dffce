/*
 * Checks the CSV round trip through the running MIDlet. It adds a waypoint, closes a three-point
 * track, starts a new track with one point, exports, and reads both files from the emulated E:
 * directory. It then empties the waypoints and imports them back, and finally sets the export
 * field to "X:/" and expects an error alert.
 */
package eu.v7f.wmsbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

import unnamed.Track;
import unnamed.TrackPoint;
import unnamed.Waypoint;

public class ExportImportTest {
	@Test
	public void exportWaypointsAndTracksThenImportWaypoints() throws Exception {
		WMSBrowserMidlet m = Emulator.start();
		m.currentWaypoint.name = "Base";
		Waypoint lake = new Waypoint(46.25, 8.5, 1200);
		lake.name = "Lake";
		Waypoint.waypoints.addElement(lake);
		Track saved = m.activeTrack;
		saved.name = "Morning";
		for (int i = 0; i < 3; i++) {
			saved.points.addElement(new TrackPoint(46 + i * 0.01, 8, 500, 3, 1000L * i));
		}
		m.commandAction(m.get_closeTrackCommand(), m.get_trackForm());
		m.activeTrack.name = "Now";
		m.activeTrack.points.addElement(new TrackPoint(46.5, 8.25, 600, 1, 5000));
		// With the closed track's points cleared, the expected rows can only come from the track
		// loading them again.
		saved.points = null;

		m.commandAction(m.get_exportCommand(), m.get_options());
		File dir = new File(Emulator.home, ".microemulator/filesystem/E:");
		List<String> wp = Files.readAllLines(new File(dir, "waypoints.csv").toPath());
		// Lake is the second of two rows, after the waypoint that was already present.
		assertEquals(2, wp.size());
		assertEquals("8.5,46.25,Lake,1200.0", wp.get(1));
		List<String> tracks = Files.readAllLines(new File(dir, "tracks.csv").toPath());
		// Three rows for Morning and one for Now; numbers use Java's default text for doubles and
		// floats, so 8 prints as 8.0, while the time prints as a plain long.
		assertEquals(4, tracks.size());
		assertEquals("Morning,8.0,46.0,500.0,3.0,0", tracks.get(0));
		assertEquals("Now,8.25,46.5,600.0,1.0,5000", tracks.get(3));

		Waypoint.waypoints.removeAllElements();
		// Import appends to the emptied list, so the rows come back in file order.
		m.commandAction(m.get_importCommand(), m.get_options());
		assertEquals(2, Waypoint.waypoints.size());
		Waypoint back = (Waypoint) Waypoint.waypoints.elementAt(1);
		assertEquals("Lake", back.name);
		assertEquals(46.25, back.getLatitude(), 1e-6);
		assertEquals(1200, back.altitude, 0.01);

		Alert error = m.get_loadErrors();
		// The alert's text is checked only for its prefix, because the rest is the exception's own
		// text.
		m.get_exportTextField().setString("X:/");
		m.commandAction(m.get_importCommand(), m.get_options());
		assertSame(error, Emulator.waitFor(error));
		assertTrue(error.getString().startsWith("Error: "));
	}
}
