/*
 * Runs two ordered tests against one MIDlet started once for the class. The first waits for the
 * network screen's status text, visits the start and help screens, and checks that pause and
 * resume keep the same active track. The second selects the third GPS source and expects the error
 * alert to read "Please Upgrade".
 */
package eu.v7f.wmsbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Alert;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import standin.HttpStandIn;

/**
 * Name order matters because both tests share one MIDlet, and the first expects the network screen
 * that appears right after start.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartupTest {
	static WMSBrowserMidlet m;

	@BeforeClass
	public static void start() throws Exception {
		m = Emulator.start();
	}

	@Test
	public void a_splashThenNetworkStatusThenMainSettingsAndHelp() throws Exception {
		assertSame(m.get_networkForm(), Emulator.waitFor(m.get_networkForm()));
		// The status text is filled in after the screen appears, so it is polled for up to 10 s.
		for (int i = 0; i < 100 && !m.get_networkMessage().getText().equals(HttpStandIn.STATUS_TEXT); i++) {
			Thread.sleep(100);
		}
		assertEquals(HttpStandIn.STATUS_TEXT, m.get_networkMessage().getText());
		m.commandAction(m.get_backToStartCommand(), m.get_networkForm());
		assertSame(m.get_startForm(), Emulator.waitFor(m.get_startForm()));

		m.commandAction(m.get_helpCommand(), m.get_startForm());
		assertSame(m.get_helpForm(), Emulator.waitFor(m.get_helpForm()));
		m.commandAction(m.get_backToStartCommand(), m.get_helpForm());
		assertSame(m.get_startForm(), Emulator.waitFor(m.get_startForm()));

		// paused and resumed, the MIDlet goes on where it was
		Object track = m.activeTrack;
		// pauseApp and startApp are called through the emulator's access object, the way the
		// platform would call them.
		MIDletAccess access = MIDletBridge.getMIDletAccess(m);
		access.pauseApp();
		access.startApp();
		assertSame(track, m.activeTrack);
		assertSame(m.get_startForm(), Emulator.waitFor(m.get_startForm()));
	}

	@Test
	public void b_choosingAGpsSourceAfterTheExpiryShowsPleaseUpgrade() throws Exception {
		Alert error = m.get_loadErrors();
		m.get_gpsGroup().setSelectedIndex(2, true);
		m.itemStateChanged(m.get_gpsGroup());
		assertSame(error, Emulator.waitFor(error));
		assertEquals("Please Upgrade", error.getString());
	}
}
