/*
 * Checks three pieces in isolation: how the wait screen reports a task's outcome, the inflater
 * against data packed by java.util.zip.Deflater, and the Adler checksum against
 * java.util.zip.Adler32.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.Adler32;
import java.util.zip.Deflater;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;
import org.netbeans.microedition.lcdui.WaitScreen;

import eu.v7f.wmsbrowser.Emulator;
import eu.v7f.wmsbrowser.WMSBrowserMidlet;

public class PiecesTest {
	/**
	 * Shows a wait screen with a task whose isCancelled returns the given flag. Returns the
	 * command the screen reports, or null if none arrives within 10 s. The queue holds one
	 * command, the single report expected per screen.
	 */
	private static Command runOnWaitScreen(WMSBrowserMidlet m, final boolean cancelled) throws Exception {
		final BlockingQueue<Command> results = new ArrayBlockingQueue<Command>(1);
		WaitScreen ws = new WaitScreen(m.getDisplay());
		ws.setCommandListener(new CommandListener() {
			public void commandAction(Command c, Displayable d) {
				results.add(c);
			}
		});
		// no caller in the program hands WaitScreen a task; the test sets its field
		Field task = WaitScreen.class.getDeclaredField("task");
		task.setAccessible(true);
		// The task does nothing, so only isCancelled decides the outcome: false yields
		// SUCCESS_COMMAND and true yields FAILURE_COMMAND.
		task.set(ws, new CancellableTask() {
			public void run() {
			}

			public boolean isCancelled() {
				return cancelled;
			}
		});
		m.getDisplay().setCurrent(ws);
		return results.poll(10, TimeUnit.SECONDS);
	}

	@Test
	public void waitScreenReportsSuccessOrFailureForACancelledTask() throws Exception {
		WMSBrowserMidlet m = Emulator.start();
		Command success = runOnWaitScreen(m, false);
		Command failure = runOnWaitScreen(m, true);
		assertSame(WaitScreen.SUCCESS_COMMAND, success);
		assertSame(WaitScreen.FAILURE_COMMAND, failure);
	}

	@Test
	public void zlibStreamInflatesAndReportsErrors() {
		byte[] data = new byte[20000];
		new Random(1).nextBytes(data);
		// Setting every third byte to 'a' makes the data partly compressible. The 30000-byte
		// buffer leaves room in case the packed form outgrows the 20000-byte input.
		for (int i = 0; i < data.length; i += 3) {
			data[i] = 'a';
		}
		Deflater d = new Deflater();
		d.setInput(data);
		d.finish();
		byte[] packed = new byte[30000];
		int packedLen = d.deflate(packed);

		ZlibStream z = new ZlibStream();
		// Return codes follow zlib: -2 is a stream error (inflating before initInflate, or ending
		// twice), 0 is ok, 1 is end of stream and -3 is a data error.
		assertEquals(-2, z.inflate(0));
		assertEquals(0, z.initInflate());
		z.input = packed;
		z.inputAvail = packedLen;
		byte[] out = new byte[data.length];
		z.output = out;
		// Output space is given in two parts. The first call fills exactly 5000 bytes and returns
		// 0 because more remains. The second call takes the other 15000 bytes and reaches the end.
		z.outputAvail = 5000;
		assertEquals(0, z.inflate(0));
		assertEquals(5000, z.outputPos);
		z.outputAvail = out.length - 5000;
		assertEquals(1, z.inflate(0));
		assertEquals(packedLen, z.totalIn);
		assertEquals(data.length, z.totalOut);
		assertArrayEquals(data, out);
		assertEquals(0, z.end());
		assertEquals(-2, z.end());

		ZlibStream bad = new ZlibStream();
		bad.initInflate();
		// A first byte of 1 is not a valid zlib header method, so inflate reports a data error.
		bad.input = new byte[] {1, 2, 3, 4};
		bad.inputAvail = 4;
		bad.output = new byte[10];
		bad.outputAvail = 10;
		assertEquals(-3, bad.inflate(0));
	}

	@Test
	public void adlerChecksumMatchesAdler32() {
		// Worked value: starting from 1, the byte 'a' (97) makes both sums 98, which is 0x62,
		// giving 0x00620062.
		assertEquals(0x00620062L, AdlerChecksum.update(1, new byte[] {'a'}, 0, 1));
		byte[] data = new byte[12000];
		new Random(2).nextBytes(data);
		Adler32 a = new Adler32();
		a.update(data, 7, 11000);
		// An offset of 7 checks that the start index is honored, not just the length.
		assertEquals(a.getValue(), AdlerChecksum.update(1, data, 7, 11000));
		// With a null buffer the result is 1 whatever the starting value.
		assertEquals(1L, AdlerChecksum.update(5, null, 0, 0));
	}
}
