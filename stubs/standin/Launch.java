/*
 * Starts the stand-ins this machine needs, then MicroEmulator's window with the MIDlet:
 * the HTTP stand-in on 127.0.0.1 with the JVM proxy setting pointing at it, and the folder of the
 * emulated file system's root "E:/" (the default export path) under ~/.microemulator/filesystem/.
 * With -Dgps.nmea=FILE, also the Bluetooth GPS receiver stand-in streaming that NMEA file.
 * Run: java -cp target/classes:DEPENDENCIES standin.Launch
 */
package standin;

import java.io.File;
import java.io.IOException;

public final class Launch {
	/** Starts the HTTP stand-in on a free port, points the proxy setting at it, makes the E: root. */
	public static void prepare() throws IOException {
		new File(System.getProperty("user.home"), ".microemulator/filesystem/E:").mkdirs();
		int port = HttpStandIn.start(0).getAddress().getPort();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + port);
	}

	public static void main(String[] args) throws Exception {
		prepare();
		if (System.getProperty("gps.nmea") != null) {
			GpsReceiverStandIn.start(System.getProperty("gps.nmea"), true);
		}
		org.microemu.app.Main.main(new String[] {"--impl", "org.microemu.cldc.file.FileSystem", "eu.v7f.wmsbrowser.WMSBrowserMidlet"});
	}
}
