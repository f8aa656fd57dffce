/*
 * Drives the track form only through the MIDlet's command and item-change handlers, checking each
 * screen the emulator shows. One track is seeded with three points. It then goes through
 * statistics, renaming, a refused delete, closing, reselecting, centering the map, returning to
 * the current track, resuming and a confirmed delete. The steps depend on their order: each
 * command reuses the list selection and the active or displayed track that the step before it
 * left.
 */
package eu.v7f.wmsbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import unnamed.Track;
import unnamed.TrackPoint;

public class TracksTest {
	@Test
	public void statisticsRenameNewSelectMapResumeAndDelete() throws Exception {
		WMSBrowserMidlet m = Emulator.start();
		Form tf = m.get_trackForm();
		Alert error = m.get_loadErrors();
		Track ridge = m.activeTrack;
		// The seed values make each statistic easy to check. Altitudes 100, 150 and 120 give
		// min/max 100.0/150.0, and speeds 2, 4 and 6 give 2.00/4.00/6.00. Times 0 to 120000 ms
		// span the two minutes shown as 0:02:00.
		ridge.points.addElement(new TrackPoint(47, 11, 100, 2, 0));
		ridge.points.addElement(new TrackPoint(47.01, 11, 150, 4, 60000));
		ridge.points.addElement(new TrackPoint(47.02, 11, 120, 6, 120000));
		m.commandAction(m.get_trackCommand(), m.get_startForm());
		assertSame(tf, Emulator.waitFor(tf));
		assertEquals("3", m.get_trackNrPoints().getText());
		assertEquals("100.0/150.0", m.get_trackMinMaxAlt().getText());
		assertEquals("2.00/4.00/6.00", m.get_trackMinMaxVel().getText());
		assertEquals("0:02:00 / 0:02:00 / 0:00:00", m.get_trackMoved().getText());
		assertNotNull(m.get_altProfile().getImage());

		m.get_trackName().setString("Ridge");
		m.itemStateChanged(m.get_trackName());
		assertEquals("Ridge", ridge.name);

		// Delete is refused while the shown track is the active one; the alert text is the only
		// effect checked.
		m.commandAction(m.get_deleteTrackCommand(), tf);
		assertSame(error, Emulator.waitFor(error));
		assertEquals("You cannot delete the current track", error.getString());

		// Closing keeps the track in Track.tracks but puts a new, empty active track in its place,
		// so the point count reads 0.
		m.commandAction(m.get_closeTrackCommand(), tf);
		assertTrue(Track.tracks.contains(ridge));
		assertTrue(m.activeTrack != ridge);
		assertEquals("0", m.get_trackNrPoints().getText());

		m.commandAction(m.get_selectTracksCommand(), tf);
		assertEquals("Ridge", m.get_trackList().getString(0));
		m.get_trackList().setSelectedIndex(0, true);
		m.commandAction(m.get_yesCommand(), m.get_trackList());
		assertSame(ridge, m.displayedTrack);
		assertEquals("Ridge", m.get_trackName().getString());

		m.commandAction(m.get_mapCommand(), tf);
		assertSame(WMSBrowserMidlet.mapCanvas, Emulator.waitFor(WMSBrowserMidlet.mapCanvas));
		// The map is centered on the first seed point's latitude, 47.
		assertEquals(47, WMSBrowserMidlet.mapCanvas.server.centerLat, 1e-6);
		m.commandAction(m.get_trackCommand(), WMSBrowserMidlet.mapCanvas);

		m.commandAction(m.get_showCurTrack(), tf);
		assertNull(m.displayedTrack);
		assertEquals("0", m.get_trackNrPoints().getText());

		// The list still has index 0 selected, so confirming again shows the seeded track, which
		// resume then makes active.
		m.commandAction(m.get_yesCommand(), m.get_trackList());
		m.commandAction(m.get_resumeTrack(), tf);
		assertSame(ridge, m.activeTrack);
		assertNull(m.displayedTrack);

		m.commandAction(m.get_closeTrackCommand(), tf);
		m.commandAction(m.get_yesCommand(), m.get_trackList());
		m.commandAction(m.get_deleteTrackCommand(), tf);
		assertSame(m.get_delConfirmAlert(), Emulator.waitFor(m.get_delConfirmAlert()));
		m.commandAction(m.get_yesCommand(), m.get_delConfirmAlert());
		assertEquals(0, Track.tracks.size());
		assertSame(tf, Emulator.waitFor(tf));
	}
}
