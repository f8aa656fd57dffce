/*
 * Supplies atan2 and acos built on a series arctangent, formatting of numbers, durations and the
 * current date, string splitting, and line reading. It also writes waypoints and tracks as CSV
 * into the directory named by the export text field. importWaypoints reads the waypoint layout
 * back through readLine and split until readLine signals the end with EOFException. Export and
 * import errors go to the MIDlet's showError and are not thrown.
 */
package unnamed;

import eu.v7f.wmsbrowser.WMSBrowserMidlet;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Math that CLDC lacks, number and text formatting, and the CSV export and import of waypoints
 * and tracks.
 */
public final class MathUtil {

	/**
	 * Quadrants are handled by sign: for x < 0, atan(y/x) is shifted by pi, down when y < 0 and up
	 * otherwise, so (-1, -1) gives pi/4 - pi = -3pi/4; x = 0 gives plus or minus pi/2, and (0, 0)
	 * gives 0.
	 */
	public static double atan2(double y, double x) {
		if (x > 0) {
			return atan(y / x);
		} else if (x < 0) {
			return (y < 0) ? atan(y / x) - Math.PI : atan(y / x) + Math.PI;
		} else if (y > 0) {
			return Math.PI / 2;
		} else if (y < 0) {
			return -Math.PI / 2;
		}
		return 0;
	}

	/**
	 * The angle whose cosine is x has sine sqrt(1 - x^2), so atan2 of the two gives it; x = 0
	 * gives pi/2.
	 */
	public static double acos(double x) {
		return atan2(Math.sqrt(1 - x * x), x);
	}

	private static double atan(double x) {
		// atan(x) = 2 atan(x / (1 + sqrt(1 + x^2))) shrinks the argument until the series converges fast
		int halvings = 0;
		while (Math.abs(x) > 0.1) {
			x = x / (1 + Math.sqrt(1 + x * x));
			halvings++;
		}
		double x2 = x * x;
		double term = x;
		double sum = x;
		// Ten series terms, x - x^3/3 + ... - x^19/19; with |x| <= 0.1 the first term left out is
		// below 1e-22.
		for (int n = 1; n < 10; n++) {
			term *= -x2;
			sum += term / (2 * n + 1);
		}
		// Each reduction step halved the angle, so the sum is doubled back that many times; x = 1
		// takes three steps (0.414, 0.199, 0.098), and 8 * atan(0.098) is about 0.785 = pi/4.
		return sum * (1 << halvings);
	}

	public static int abs(int i) {
		return i < 0 ? -i : i;
	}

	/** km to miles, or km/h to mph. */
	public static double metersToMiles(double d) {
		return d / 1.609344;
	}

	/** m to feet. */
	public static double metersToFeet(double d) {
		return d * 3.28084;
	}

	/**
	 * Rounds half up on the magnitude and prints the whole and fractional parts from one scaled
	 * long: -3.14159 with 2 decimals gives v = 314 and "-3.14". The fraction is zero-padded to the
	 * number of decimals, and a value that rounds to zero prints without a sign, so -0.004 gives
	 * "0.00".
	 */
	public static String format(double d, int decimals) {
		long scale = 1;
		for (int i = 0; i < decimals; i++) {
			scale *= 10;
		}
		boolean negative = d < 0;
		long v = (long) Math.floor(Math.abs(d) * scale + 0.5);
		StringBuffer frac = new StringBuffer().append(v % scale);
		while (frac.length() < decimals) {
			frac.insert(0, '0');
		}
		StringBuffer sb = new StringBuffer();
		if (negative && v != 0) {
			sb.append('-');
		}
		sb.append(v / scale);
		if (decimals > 0) {
			sb.append('.').append(frac.toString());
		}
		return sb.toString();
	}

	/**
	 * Hours do not wrap at 24: 3725 s gives "1:02:05".
	 */
	public static String formatDuration(int seconds) {
		return (seconds / 3600) + ":" + twoDigits((seconds / 60) % 60) + ":" + twoDigits(seconds % 60);
	}

	public static String twoDigits(int i) {
		return (i < 10 ? "0" : "") + i;
	}

	/**
	 * Local date and time as year-month-day hour:minute:second; Calendar counts months from 0,
	 * hence the +1.
	 */
	public static String generateName() {
		Calendar c = Calendar.getInstance();
		return c.get(Calendar.YEAR) + "-" + twoDigits(c.get(Calendar.MONTH) + 1) + "-" + twoDigits(c.get(Calendar.DAY_OF_MONTH))
				+ " " + twoDigits(c.get(Calendar.HOUR_OF_DAY)) + ":" + twoDigits(c.get(Calendar.MINUTE)) + ":" + twoDigits(c.get(Calendar.SECOND));
	}

	/** Splits at each separator; empty fields are kept. */
	public static String[] split(String s, String sep) {
		Vector parts = new Vector();
		int start = 0;
		int i;
		while ((i = s.indexOf(sep, start)) >= 0) {
			parts.addElement(s.substring(start, i));
			start = i + sep.length();
		}
		// The text after the last separator is always added, so "a,,b" gives three fields and an
		// empty string gives one empty field.
		parts.addElement(s.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/** Reads a line without its CR LF; throws EOFException at the end of data. */
	public static String readLine(DataInputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c = in.read();
		// The end is signalled only when no byte at all is left; a last line without a newline is
		// returned normally, and the next call throws.
		if (c < 0) {
			throw new EOFException();
		}
		while (c >= 0 && c != '\n') {
			// A CR byte is dropped wherever it occurs in the line, not only before the LF.
			if (c != '\r') {
				line.write(c);
			}
			c = in.read();
		}
		// The bytes are decoded as UTF-8 only once the whole line is collected, so characters of
		// several bytes stay intact.
		return new String(line.toByteArray(), "UTF-8");
	}

	private static FileConnection openExportFile(String name, int mode) throws IOException {
		return (FileConnection) Connector.open("file:///" + WMSBrowserMidlet.instance.get_exportTextField().getString() + name, mode);
	}

	/**
	 * An existing file is truncated rather than recreated, so each write replaces the whole
	 * content; the connection closes in finally even when the write fails.
	 */
	private static void writeFile(String name, String text) throws IOException {
		FileConnection fc = openExportFile(name, Connector.READ_WRITE);
		try {
			if (fc.exists()) {
				fc.truncate(0);
			} else {
				fc.create();
			}
			OutputStream out = fc.openOutputStream();
			out.write(text.getBytes("UTF-8"));
			out.close();
		} finally {
			fc.close();
		}
	}

	/**
	 * Writes waypoints.csv (lon,lat,name,altitude) and tracks.csv (track name,lon,lat,altitude,
	 * speed,time) into the export directory.
	 */
	public final void exportTracks() {
		try {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < Waypoint.waypoints.size(); i++) {
				Waypoint wp = (Waypoint) Waypoint.waypoints.elementAt(i);
				sb.append(wp.getLongitude()).append(',').append(wp.getLatitude()).append(',')
						.append(wp.name).append(',').append(wp.altitude).append("\r\n");
			}
			writeFile("waypoints.csv", sb.toString());

			// Saved tracks are combined with the active track, which is added only if it is not
			// already listed, so its rows are written once.
			Vector all = new Vector();
			for (int i = 0; i < Track.tracks.size(); i++) {
				all.addElement(Track.tracks.elementAt(i));
			}
			if (!all.contains(WMSBrowserMidlet.instance.activeTrack)) {
				all.addElement(WMSBrowserMidlet.instance.activeTrack);
			}
			sb = new StringBuffer();
			for (int i = 0; i < all.size(); i++) {
				Track t = (Track) all.elementAt(i);
				// Each track is loaded before its points are read; the export test clears a closed
				// track's points and still expects them in the file.
				t.load(null);
				for (int j = 0; j < t.points.size(); j++) {
					TrackPoint p = (TrackPoint) t.points.elementAt(j);
					sb.append(t.name).append(',').append(p.getLongitude()).append(',').append(p.getLatitude()).append(',')
							.append(p.altitude).append(',').append(p.speed).append(',').append(p.time).append("\r\n");
				}
			}
			writeFile("tracks.csv", sb.toString());
		} catch (Exception e) {
			WMSBrowserMidlet.instance.showError("Error: " + e);
		}
	}

	/**
	 * Appends the waypoints of waypoints.csv in the export directory.
	 */
	public final void importWaypoints() {
		FileConnection fc = null;
		InputStream in = null;
		try {
			fc = openExportFile("waypoints.csv", Connector.READ);
			in = fc.openInputStream();
			DataInputStream dataIn = new DataInputStream(in);
			try {
				// Loops until readLine throws EOFException, caught just below so that reaching the
				// end is not an error. Rows are lon,lat,name,altitude, as exportTracks writes
				// them, while the Waypoint constructor takes lat, lon, altitude, hence indexes 1,
				// 0 and 3.
				while (true) {
					String[] sl = split(readLine(dataIn), ",");
					Waypoint wp = new Waypoint(Double.parseDouble(sl[1]), Double.parseDouble(sl[0]), Double.parseDouble(sl[3]));
					wp.name = sl[2];
					Waypoint.waypoints.addElement(wp);
				}
			} catch (EOFException eof) {
				// finished
			}
		} catch (Exception e) {
			// A missing file or a malformed row ends the import with an error alert; waypoints
			// added before that row stay in the list.
			WMSBrowserMidlet.instance.showError("Error: " + e);
		} finally {
			// The stream and the connection are closed whether or not reading succeeded, and
			// failures while closing are ignored.
			try {
				if (in != null) {
					in.close();
				}
				if (fc != null) {
					fc.close();
				}
			} catch (IOException ignored) {
			}
		}
	}
}
