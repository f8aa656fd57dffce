/*
 * Stand-in for a Bluetooth GPS receiver, which this machine does not have. On BlueCove's emulated
 * Bluetooth stack (started in this JVM) it is a device whose name contains "GPS", offering the
 * serial port service (UUID 0x1101). Whoever connects gets the NMEA sentences of a file, each
 * ended by CR LF, one every 100 ms: the file over and over until the reader disconnects, or once
 * and then the end of the stream.
 */
package standin;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;
import com.intel.bluetooth.MicroeditionConnector;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public final class GpsReceiverStandIn implements Runnable {
	private final List<String> sentences;
	private final boolean repeat;

	private GpsReceiverStandIn(List<String> sentences, boolean repeat) {
		this.sentences = sentences;
		this.repeat = repeat;
	}

	/** Starts the emulated Bluetooth stack of this JVM and the receiver streaming the NMEA file. */
	public static void start(String nmeaFile, boolean repeat) throws Exception {
		File conf = File.createTempFile("bluecove-emulator", ".properties");
		conf.deleteOnExit();
		try (FileWriter w = new FileWriter(conf)) {
			w.write("deviceName=GPS receiver stand-in\ndeviceInquiryDuration=1\ndeviceInquiryRandomDelay=false\n");
		}
		System.setProperty("bluecove.emulator.properties", conf.getPath());
		System.setProperty("bluecove.stack", "emulator");
		EmulatorTestsHelper.startInProcessServer();
		// the phone's own stack, used by every thread that has none (the MIDlet's threads)
		EmulatorTestsHelper.useThreadLocalEmulator();
		BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
		EmulatorTestsHelper.runNewEmulatorStack(new GpsReceiverStandIn(Files.readAllLines(Paths.get(nmeaFile)), repeat));
	}

	public void run() {
		try {
			LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
			StreamConnectionNotifier service = (StreamConnectionNotifier) MicroeditionConnector
					.open("btspp://localhost:1101;name=GPS");
			while (true) {
				StreamConnection c = service.acceptAndOpen();
				try (OutputStream out = c.openOutputStream()) {
					do {
						for (String s : sentences) {
							out.write((s + "\r\n").getBytes(StandardCharsets.US_ASCII));
							out.flush();
							Thread.sleep(100);
						}
					} while (repeat);
				} catch (IOException disconnected) {
					// the reader went away
				}
				c.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
