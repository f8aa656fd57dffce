package eu.v7f.wmsbrowser;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

import standin.Launch;
import unnamed.Poi;

/**
 * Starts the MIDlet in MicroEmulator (Headless, in this JVM) with the HTTP stand-in behind the
 * proxy setting and an emulated file system with the root E:/.
 */
public final class Emulator {
	public static File home;

	public static WMSBrowserMidlet start() throws Exception {
		// The temporary home and Launch.prepare run once per JVM. Later starts reuse them, so
		// files and record stores survive a restart.
		if (home == null) {
			home = Files.createTempDirectory("wmsbrowser").toFile();
			System.setProperty("user.home", home.getPath());
			Launch.prepare();
		}
		// a new start begins in a new VM: the statics start empty
		WMSBrowserMidlet.instance = null;
		WMSBrowserMidlet.mapCanvas = null;
		Poi.pois = new Vector();
		Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "--impl", "org.microemu.cldc.file.FileSystem",
				"eu.v7f.wmsbrowser.WMSBrowserMidlet"});
		// Polls up to 10 s until the MIDlet, its map canvas and that canvas's server all exist.
		for (int i = 0; i < 100 && (WMSBrowserMidlet.instance == null || WMSBrowserMidlet.mapCanvas == null
				|| WMSBrowserMidlet.mapCanvas.server == null); i++) {
			Thread.sleep(100);
		}
		// start returns only once the network screen is showing.
		waitFor(WMSBrowserMidlet.instance.get_networkForm());
		return WMSBrowserMidlet.instance;
	}

	/** Waits up to 10 s until the screen is the current one. */
	public static Displayable waitFor(Displayable d) throws InterruptedException {
		// After 10 s it returns whatever screen is current, and the caller's assertion decides.
		for (int i = 0; i < 100 && WMSBrowserMidlet.instance.getDisplay().getCurrent() != d; i++) {
			Thread.sleep(100);
		}
		return WMSBrowserMidlet.instance.getDisplay().getCurrent();
	}
}
