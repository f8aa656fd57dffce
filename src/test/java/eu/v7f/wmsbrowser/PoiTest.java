/*
 * Exercises the POI list end to end. It starts with four entries, Eiffel Tower third, and checks
 * that entry's info form and its copy into a waypoint. It then picks a CSV through the file
 * browser and expects the list replaced by the file's two rows. After an exit and a new start, the
 * same file's rows are expected again.
 */
package eu.v7f.wmsbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.List;

import org.junit.Test;

import unnamed.Poi;
import unnamed.Waypoint;

public class PoiTest {
	/**
	 * Selects the entry with the given name, confirms it with the yes command, then polls for up
	 * to 10 s until the browser's last entry equals next, which shows the new listing has arrived;
	 * with next null it returns at once.
	 */
	private static void choose(WMSBrowserMidlet m, List files, String name, String next) throws Exception {
		for (int i = 0; i < files.size(); i++) {
			if (files.getString(i).equals(name)) {
				files.setSelectedIndex(i, true);
			}
		}
		assertEquals(name, files.getString(files.getSelectedIndex()));
		m.commandAction(m.get_yesCommand(), files);
		for (int i = 0; next != null && i < 100 && (files.size() == 0 || !files.getString(files.size() - 1).equals(next)); i++) {
			Thread.sleep(100);
		}
	}

	@Test
	public void builtInListInfoCopyAndCsvFromTheFileBrowser() throws Exception {
		WMSBrowserMidlet m = Emulator.start();
		File dir = new File(Emulator.home, ".microemulator/filesystem/E:/data");
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, "huts.csv"));
		// Two rows, each with longitude, latitude, label and a fourth field; the test later
		// expects Hut B at latitude 47.5.
		out.write("10.5,47.25,Hut A,Shelter\r\n10.75,47.5,Hut B,Shelter\r\n".getBytes("UTF-8"));
		out.close();
		List pois = m.get_poiList();
		assertEquals(4, pois.size());
		assertEquals("Eiffel Tower", pois.getString(2));

		pois.setSelectedIndex(2, true);
		m.commandAction(m.get_infoCommand(), pois);
		assertSame(m.get_POIForm(), Emulator.waitFor(m.get_POIForm()));
		assertTrue(m.get_poiLat().getText().startsWith("48.858"));
		assertEquals("Landmark", m.get_poiDesc().getText());
		m.commandAction(m.get_toWP(), pois);
		assertEquals("Eiffel Tower", ((Waypoint) Waypoint.waypoints.lastElement()).name);

		List files = m.get_fileBrowser();
		m.commandAction(m.get_selCSVPOI(), pois);
		assertSame(files, Emulator.waitFor(files));
		for (int i = 0; i < 100 && files.size() == 0; i++) {
			Thread.sleep(100);
		}
		choose(m, files, "E:/", "data/");
		choose(m, files, "data/", "huts.csv");
		// Going up with ".." and back down checks that the parent listing, with data/ as its last
		// entry, comes back.
		choose(m, files, "..", "data/");
		choose(m, files, "data/", "huts.csv");
		choose(m, files, "huts.csv", null);
		assertSame(pois, Emulator.waitFor(pois));
		assertEquals(2, pois.size());
		// The chosen file is kept as a file URL; after the restart the list shows that file's rows
		// again.
		assertEquals("file:///E:/data/huts.csv", m.poiFile);

		m.exitMIDlet();
		m = Emulator.start();
		assertEquals("Hut B", m.get_poiList().getString(1));
		assertEquals(47.5, ((Poi) Poi.pois.elementAt(1)).getLatitude(), 1e-6);
	}
}
