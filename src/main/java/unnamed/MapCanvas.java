/*
 * Draws the map screen. Each paint builds a WMS request URL from the current server entry and the
 * canvas size, then shows the matching image from the cache or starts a background fetch for it.
 * Tracks, waypoints, POIs, the navigation line, the position cross and the zoom step are drawn
 * over that image. Whenever a new URL is built, the box west/south/lonSpan/latSpan is copied from
 * the entry, and toX/toY project through that copy, so overlays line up with the image the URL
 * asks for. Key presses change the entry's center and spans and set needsUpdate, and the next
 * paint rebuilds the URL. Fetch threads share pendingTiles, tileCache, image, imageUrl and
 * failedUrl with the paint thread.
 */
package unnamed;

import eu.v7f.wmsbrowser.LatLong;
import eu.v7f.wmsbrowser.WMSBrowserMidlet;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The map: the WMS image of the server entry's box, with position, tracks, waypoints, POIs and
 * the navigation line drawn over it. Keys pan and zoom.
 */
public final class MapCanvas extends Canvas {
	/** URLs being fetched. */
	public static Vector pendingTiles = new Vector();
	/**
	 * The entry whose center, spans and URL the map shows; while it is null, paint draws only the
	 * white background.
	 */
	public WmsParams server;
	/** Set when the box must be taken anew from the server entry. */
	public boolean needsUpdate;
	/** URL to TileEntry. */
	public Hashtable tileCache = new Hashtable();

	private final WMSBrowserMidlet midlet;
	/**
	 * Factor by which key 5 and FIRE shrink the spans and key 0 grows them; star and pound move it
	 * in steps of 0.5, and star never takes it below 1.5.
	 */
	private double zoomFactor = 2;
	private String url;
	/**
	 * The last URL whose fetch threw; paint does not fetch it again while it is still the current
	 * URL, so a failing request is not repeated on every repaint.
	 */
	private String failedUrl;
	private Image image;
	/**
	 * URL the current image was made for; the image is drawn only while this equals url, otherwise
	 * the Loading text shows.
	 */
	private String imageUrl;
	/** the box of the shown url: west, south, lon span, lat span */
	private double west, south, lonSpan, latSpan;

	public MapCanvas(WMSBrowserMidlet midlet) {
		this.midlet = midlet;
	}

	protected void paint(Graphics g) {
		int w = getWidth();
		int h = getHeight();
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, w, h);
		if (server == null) {
			return;
		}
		GpsSource gps = midlet.gpsSource;
		// Follows the GPS only when the source is running and its reception is set and not "0",
		// and only when the fix differs from the center, so an unchanged fix does not force a new
		// URL.
		if (midlet.centerGps && gps != null && gps.running && gps.reception != null && !gps.reception.equals("0")
				&& (gps.longitude != server.centerLon || gps.latitude != server.centerLat)) {
			server.centerLon = gps.longitude;
			server.centerLat = gps.latitude;
			needsUpdate = true;
		}
		// The URL is built on the first paint and after each change, and the box is copied at the
		// same moment so the projections match the requested image; for example, center 8.5 with
		// lonSpan 2 gives west 7.5.
		if (needsUpdate || url == null) {
			needsUpdate = false;
			url = server.buildUrl() + "&width=" + w + "&height=" + h;
			west = server.centerLon - server.lonSpan / 2;
			south = server.centerLat - server.latSpan / 2;
			lonSpan = server.lonSpan;
			latSpan = server.latSpan;
		}
		// A new URL is taken from the cache when present; otherwise a fetch starts unless one for
		// this URL is already pending or this URL was the last to fail.
		if (!url.equals(imageUrl)) {
			TileEntry entry = (TileEntry) tileCache.get(url);
			if (entry != null) {
				image = entry.image;
				imageUrl = url;
			} else if (!pendingTiles.contains(url) && !url.equals(failedUrl)) {
				fetch(url, w, h);
			}
		}
		if (image != null && url.equals(imageUrl)) {
			g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
		} else {
			g.setColor(0);
			g.drawString("Loading...", w / 2, h / 2, Graphics.HCENTER | Graphics.BASELINE);
		}
		drawOverlays(g, w, h);
	}

	/**
	 * Linear projection across the box: with west 7.5, lonSpan 2 and w 240, longitude 8.5 gives
	 * 1/2 * 240 = 120; points outside the box land beyond the canvas edge.
	 */
	private int toX(double lon, int w) {
		return (int) ((lon - west) / lonSpan * w);
	}

	/**
	 * Screen y grows downward, so y is measured from the north edge south + latSpan: with south
	 * 46, latSpan 1 and h 320, latitude 46.25 gives 0.75 * 320 = 240.
	 */
	private int toY(double lat, int h) {
		return (int) ((south + latSpan - lat) / latSpan * h);
	}

	private void drawTrack(Graphics g, Track t, int color, int w, int h) {
		g.setColor(color);
		// One segment per consecutive pair of points; a track with fewer than two points draws
		// nothing.
		for (int i = 1; i < t.points.size(); i++) {
			LatLong a = (LatLong) t.points.elementAt(i - 1);
			LatLong b = (LatLong) t.points.elementAt(i);
			g.drawLine(toX(a.getLongitude(), w), toY(a.getLatitude(), h), toX(b.getLongitude(), w), toY(b.getLatitude(), h));
		}
	}

	private void drawMark(Graphics g, LatLong p, String name, int color, int w, int h) {
		int x = toX(p.getLongitude(), w);
		int y = toY(p.getLatitude(), h);
		g.setColor(color);
		// A 5x5 square centered on the point, with the label to its right and the label's bottom
		// at the point's row.
		g.fillRect(x - 2, y - 2, 5, 5);
		g.drawString(name, x + 4, y, Graphics.LEFT | Graphics.BOTTOM);
	}

	private void drawOverlays(Graphics g, int w, int h) {
		// Index 1 of each hide choice means hidden, and any other index shows the layer; the
		// displayed track is drawn in magenta after the blue active track, so it lies on top.
		if (midlet.get_hideTrack().getSelectedIndex() != 1) {
			drawTrack(g, midlet.activeTrack, 0x0000FF, w, h);
			if (midlet.displayedTrack != null) {
				drawTrack(g, midlet.displayedTrack, 0xFF00FF, w, h);
			}
		}
		if (midlet.get_hideWP().getSelectedIndex() != 1) {
			for (int i = 0; i < Waypoint.waypoints.size(); i++) {
				Waypoint wp = (Waypoint) Waypoint.waypoints.elementAt(i);
				drawMark(g, wp, wp.name, 0x008000, w, h);
			}
			for (int i = 0; i < Poi.pois.size(); i++) {
				Poi poi = (Poi) Poi.pois.elementAt(i);
				drawMark(g, poi, poi.label, 0x804000, w, h);
			}
		}
		LatLong pos = midlet.getCurPos();
		int px = toX(pos.getLongitude(), w);
		int py = toY(pos.getLatitude(), h);
		// Line from the current position to the target; the top-left text is the distance passed
		// through m2Mile with 3 decimals, then the bearing with 1 decimal.
		if (midlet.navDisplay && midlet.navTarget != null) {
			Waypoint t = midlet.navTarget;
			g.setColor(0xFF8000);
			g.drawLine(px, py, toX(t.getLongitude(), w), toY(t.getLatitude(), h));
			g.drawString(MathUtil.format(midlet.m2Mile(LatLong.distance(pos, t)), 3) + " / "
					+ MathUtil.format(LatLong.bearing(pos, t), 1), 2, 2, Graphics.LEFT | Graphics.TOP);
		}
		// Index 0 of showPos draws a red cross with a circle of radius 4 at the current position.
		if (midlet.get_showPos().getSelectedIndex() == 0) {
			g.setColor(0xFF0000);
			g.drawLine(px - 5, py, px + 5, py);
			g.drawLine(px, py - 5, px, py + 5);
			g.drawArc(px - 4, py - 4, 8, 8, 0, 360);
		}
		g.setColor(0);
		// Current zoom step in the bottom-right corner, for example "x2.0".
		g.drawString("x" + MathUtil.format(zoomFactor, 1), w - 2, h - 2, Graphics.RIGHT | Graphics.BOTTOM);
	}

	/**
	 * Marks the URL pending before the thread starts, so repaints in the meantime do not start a
	 * second fetch for it. A "jar:" URL is cut from a built-in image; any other URL is loaded over
	 * HTTP. On failure the URL becomes failedUrl and an error is shown. The pending mark is
	 * removed in finally either way, and the repaint lets paint show the result.
	 */
	private void fetch(final String tileUrl, final int w, final int h) {
		pendingTiles.addElement(tileUrl);
		new Thread() {
			public final void run() {
				try {
					Image img = tileUrl.startsWith("jar:") ? cutJarImage(w, h) : loadImage(tileUrl);
					putTile(tileUrl, img);
				} catch (Exception e) {
					failedUrl = tileUrl;
					midlet.showError("Error: " + e);
				} finally {
					pendingTiles.removeElement(tileUrl);
				}
				repaint();
			}
		}.start();
	}

	/**
	 * Sets the shown image before the size check, so a cache size below 1 still displays the image
	 * but stores nothing. Otherwise the entries with the smallest timestamp are removed until
	 * there is room, and then the new entry is stored with the current time; with max 3 and three
	 * entries held, one is dropped. paint reads entries without touching their timestamp, so
	 * removal follows the order in which entries were stored.
	 */
	private void putTile(String tileUrl, Image img) {
		image = img;
		imageUrl = tileUrl;
		int max = midlet.get_cacheSize().getValue();
		if (max < 1) {
			return;
		}
		while (tileCache.size() >= max) {
			String oldest = null;
			long oldestTime = Long.MAX_VALUE;
			for (Enumeration keys = tileCache.keys(); keys.hasMoreElements();) {
				String key = (String) keys.nextElement();
				long time = ((TileEntry) tileCache.get(key)).timestamp;
				// With <=, the last key that has the oldest time wins ties, and oldest is set even
				// when a timestamp equals Long.MAX_VALUE.
				if (time <= oldestTime) {
					oldestTime = time;
					oldest = key;
				}
			}
			tileCache.remove(oldest);
		}
		tileCache.put(tileUrl, new TileEntry(img, System.currentTimeMillis()));
	}

	/**
	 * Any status other than 200 becomes an exception with the code and message, which fetch turns
	 * into failedUrl. The body is read fully into memory in 4 KB chunks and decoded by
	 * Image.createImage. The stream and connection close in finally.
	 */
	private static Image loadImage(String tileUrl) throws Exception {
		HttpConnection c = (HttpConnection) Connector.open(tileUrl);
		InputStream is = null;
		try {
			if (c.getResponseCode() != HttpConnection.HTTP_OK) {
				throw new Exception("HTTP " + c.getResponseCode() + " " + c.getResponseMessage());
			}
			is = c.openInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = is.read(buf)) > 0) {
				bos.write(buf, 0, n);
			}
			byte[] data = bos.toByteArray();
			return Image.createImage(data, 0, data.length);
		} finally {
			if (is != null) {
				is.close();
			}
			c.close();
		}
	}

	/**
	 * Reads a number from the query text: for "...&xmin=-10&xmax=20" and key "xmin", start falls
	 * just after "&xmin=" and the value runs to the next '&' or to the end, giving -10.0; the key
	 * must follow an '&'.
	 */
	private static double param(String base, String key) {
		int i = base.indexOf("&" + key + "=");
		int start = i + key.length() + 2;
		int end = base.indexOf('&', start);
		return Double.parseDouble(base.substring(start, end < 0 ? base.length() : end));
	}

	/**
	 * Cuts the box out of the built-in image named by a "jar:" entry and scales it to the canvas.
	 */
	private Image cutJarImage(int w, int h) throws Exception {
		// The resource name is the text after "jar:" up to the first '&', and the parameters after
		// it give the geographic bounds of that source image.
		String base = server.baseUrl;
		int amp = base.indexOf('&');
		Image src = Image.createImage(base.substring(4, amp < 0 ? base.length() : amp));
		double xmin = param(base, "xmin");
		double xmax = param(base, "xmax");
		double ymin = param(base, "ymin");
		double ymax = param(base, "ymax");
		int sw = src.getWidth();
		int sh = src.getHeight();
		int[] srcRgb = new int[sw * sh];
		src.getRGB(srcRgb, 0, sw, 0, 0, sw, sh);
		int[] rgb = new int[w * h];
		for (int y = 0; y < h; y++) {
			// Each canvas pixel samples the source at its own center, hence +0.5; the row maps to
			// a latitude counted down from the north edge, then to a source row counted down from
			// ymax. Example: h 100, south 40, latSpan 10 and y 0 give lat 49.95; with ymin 0, ymax
			// 90 and sh 900, sy = floor(40.05 / 90 * 900) = 400.
			double lat = south + latSpan - (y + 0.5) * latSpan / h;
			int sy = (int) Math.floor((ymax - lat) / (ymax - ymin) * sh);
			for (int x = 0; x < w; x++) {
				double lon = west + (x + 0.5) * lonSpan / w;
				int sx = (int) Math.floor((lon - xmin) / (xmax - xmin) * sw);
				// Pixels outside the source image become opaque white; Math.floor rather than a
				// cast keeps positions slightly below zero out of row and column 0.
				rgb[y * w + x] = (sx < 0 || sy < 0 || sx >= sw || sy >= sh) ? 0xFFFFFFFF : srcRgb[sy * sw + sx];
			}
		}
		// With processAlpha false the alpha bytes are ignored, so every pixel is opaque.
		return Image.createRGBImage(rgb, w, h, false);
	}

	/**
	 * Digit keys pan by half a span in eight directions (2 north, 8 south, 4 west, 6 east, corners
	 * on 1, 3, 7 and 9); 5 zooms in and 0 zooms out by zoomFactor. Star and pound change only
	 * zoomFactor and repaint for its label. Other keys fall back to game actions, where FIRE zooms
	 * in, and unknown keys return without changing the view.
	 */
	protected void keyPressed(int keyCode) {
		int dx = 0;
		int dy = 0;
		double zoom = 1;
		switch (keyCode) {
		case KEY_NUM1: dx = -1; dy = 1; break;
		case KEY_NUM2: dy = 1; break;
		case KEY_NUM3: dx = 1; dy = 1; break;
		case KEY_NUM4: dx = -1; break;
		case KEY_NUM6: dx = 1; break;
		case KEY_NUM7: dx = -1; dy = -1; break;
		case KEY_NUM8: dy = -1; break;
		case KEY_NUM9: dx = 1; dy = -1; break;
		case KEY_NUM5: zoom = 1 / zoomFactor; break;
		case KEY_NUM0: zoom = zoomFactor; break;
		case KEY_STAR: zoomFactor = Math.max(1.5, zoomFactor - 0.5); repaint(); return;
		case KEY_POUND: zoomFactor += 0.5; repaint(); return;
		default:
			switch (getGameAction(keyCode)) {
			case UP: dy = 1; break;
			case DOWN: dy = -1; break;
			case LEFT: dx = -1; break;
			case RIGHT: dx = 1; break;
			case FIRE: zoom = 1 / zoomFactor; break;
			default: return;
			}
		}
		// Panning uses the spans as they were before zooming, and no key does both; with lonSpan 2
		// and dx 1, centerLon moves by 1, half the visible width.
		server.centerLon += dx * server.lonSpan / 2;
		server.centerLat += dy * server.latSpan / 2;
		server.lonSpan *= zoom;
		server.latSpan *= zoom;
		needsUpdate = true;
		repaint();
	}
}
