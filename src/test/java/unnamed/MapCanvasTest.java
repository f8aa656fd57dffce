/*
 * Exercises the map canvas. It covers fetching a tile, panning and zooming with keys, a two-entry
 * tile cache, and writing the view back to the start form. It also draws and hides the waypoint
 * and track overlays, uses a server whose base URL is a jar resource, and raises the error alert
 * for a resource that fails to load. Tiles arrive in the background, so each step polls the cache
 * under the key of the current view.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import eu.v7f.wmsbrowser.Emulator;
import eu.v7f.wmsbrowser.WMSBrowserMidlet;

public class MapCanvasTest {
	private static TileEntry waitForTile(MapCanvas map) throws InterruptedException {
		// The cache key is the server's request URL with the canvas width and height appended; the
		// loop polls for up to 10 s.
		String url = map.server.buildUrl() + "&width=" + map.getWidth() + "&height=" + map.getHeight();
		for (int i = 0; i < 100 && map.tileCache.get(url) == null; i++) {
			Thread.sleep(100);
		}
		return (TileEntry) map.tileCache.get(url);
	}

	private static int pixel(MapCanvas map, double lon, double lat) {
		Image img = Image.createImage(map.getWidth(), map.getHeight());
		map.paint(img.getGraphics());
		// Maps a coordinate to a pixel of a freshly painted frame. x grows eastward from the west
		// edge and y grows southward from the north edge. With center -89.35 and span 0.65,
		// longitude -89.35 lands at x = width / 2.
		int x = (int) ((lon - (map.server.centerLon - map.server.lonSpan / 2)) / map.server.lonSpan * map.getWidth());
		int y = (int) ((map.server.centerLat + map.server.latSpan / 2 - lat) / map.server.latSpan * map.getHeight());
		int[] rgb = new int[1];
		img.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Masking drops the alpha byte so only RGB is compared.
		return rgb[0] & 0xFFFFFF;
	}

	@Test
	public void showMapFetchesPansZoomsCachesAndDrawsOverlays() throws Exception {
		WMSBrowserMidlet m = Emulator.start();
		MapCanvas map = WMSBrowserMidlet.mapCanvas;
		m.get_cacheSize().setValue(2);
		m.commandAction(m.get_mapCommand(), m.get_startForm());
		assertSame(map, Emulator.waitFor(map));
		TileEntry first = waitForTile(map);
		assertNotNull(first);
		assertEquals(map.getWidth(), first.image.getWidth());

		map.keyPressed(Canvas.KEY_NUM6);
		assertNotNull(waitForTile(map));
		map.keyPressed(Canvas.KEY_NUM5);
		assertNotNull(waitForTile(map));
		assertEquals(0.65, map.server.lonSpan, 1e-9);
		// Three views have been fetched into a cache with room for two, so the first tile has been
		// evicted.
		assertEquals(2, map.tileCache.size());
		assertTrue(!map.tileCache.contains(first));

		m.commandAction(m.get_backToStartCommand(), map);
		// Going back writes the canvas center and span into the start form's fields.
		assertEquals("-89.35", m.get_xCenter().getString());
		assertEquals("0.65", m.get_xSpan().getString());

		m.get_waypointsForm();
		m.commandAction(m.get_wpNewCommand(), m.get_waypointsForm());
		// The track segment runs along latitude 39.93 from -89.5 to -89.2, so -89.33 lies on it.
		m.activeTrack.points.addElement(new TrackPoint(39.93, -89.5, 0, 0, 0));
		m.activeTrack.points.addElement(new TrackPoint(39.93, -89.2, 0, 0, 0));
		m.get_showPos().setSelectedIndex(1, true);
		m.commandAction(m.get_mapCommand(), m.get_startForm());
		waitForTile(map);
		// The new waypoint is expected to draw as 0x008000 at its position, and the track line as
		// 0x0000FF.
		assertEquals(0x008000, pixel(map, -89.35, 40));
		assertEquals(0x0000FF, pixel(map, -89.33, 39.93));
		// After the hide choices are set, the next paint no longer yields those colors at the same
		// points.
		m.get_hideWP().setSelectedIndex(1, true);
		m.get_hideTrack().setSelectedIndex(1, true);
		assertTrue(pixel(map, -89.35, 40) != 0x008000);
		assertTrue(pixel(map, -89.33, 39.93) != 0x0000FF);

		m.commandAction(m.get_backToStartCommand(), map);
		m.get_activeServer().setSelectedIndex(1, true);
		m.itemStateChanged(m.get_activeServer());
		m.commandAction(m.get_mapCommand(), m.get_startForm());
		// Active server 1 reads its base image from the jar, and its tile still matches the canvas
		// height.
		assertTrue(map.server.baseUrl.startsWith("jar:"));
		assertEquals(map.getHeight(), waitForTile(map).image.getHeight());

		m.commandAction(m.get_backToStartCommand(), map);
		// Loading this resource fails, and the failure shows as the load-error alert with text
		// starting "Error: ".
		m.get_baseURL().setString("jar:/missing.png&xmin=-180&xmax=180&ymin=-90&ymax=90");
		m.get_loadErrors();
		m.commandAction(m.get_mapCommand(), m.get_startForm());
		assertSame(m.get_loadErrors(), Emulator.waitFor(m.get_loadErrors()));
		assertTrue(m.get_loadErrors().getString().startsWith("Error: "));
	}
}
