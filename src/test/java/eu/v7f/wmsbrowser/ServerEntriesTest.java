/*
 * Walks the server entry list. Selecting one of the four presets loads its name and preset URL
 * into the form, and renaming updates the list label. Cloning appends a copy with the edited
 * center and selects it. Deleting stops at the last entry with an alert, and reset, once
 * confirmed, restores the four presets.
 */
package eu.v7f.wmsbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.ChoiceGroup;

import org.junit.Test;

import unnamed.WmsParams;

public class ServerEntriesTest {
	@Test
	public void chooseRenameCloneDeleteAndReset() throws Exception {
		WMSBrowserMidlet m = Emulator.start();
		ChoiceGroup servers = m.get_activeServer();
		assertEquals(4, servers.size());

		servers.setSelectedIndex(1, true);
		m.itemStateChanged(servers);
		assertEquals("Demo-1", m.get_name().getString());
		assertEquals(WmsParams.presetUrls[1], m.get_baseURL().getString());

		m.get_name().setString("World");
		m.itemStateChanged(m.get_name());
		assertEquals("World", servers.getString(1));

		m.get_xCenter().setString("10.5");
		m.commandAction(m.get_cloneCommand(), m.get_startForm());
		assertEquals(5, servers.size());
		assertEquals(4, servers.getSelectedIndex());
		assertEquals("World", servers.getString(4));

		// Switching away and back shows that the clone kept the 10.5 center entered before
		// cloning.
		servers.setSelectedIndex(0, true);
		m.itemStateChanged(servers);
		servers.setSelectedIndex(4, true);
		m.itemStateChanged(servers);
		assertEquals("10.5", m.get_xCenter().getString());

		// Five entries less four deletions leave one, and the fifth delete is refused with the
		// alert text checked below.
		for (int i = 0; i < 4; i++) {
			m.commandAction(m.get_delCommand(), m.get_startForm());
		}
		assertEquals(1, servers.size());
		m.commandAction(m.get_delCommand(), m.get_startForm());
		assertEquals(1, servers.size());
		assertSame(m.get_loadErrors(), Emulator.waitFor(m.get_loadErrors()));
		assertEquals("You must keep at least one entry", m.get_loadErrors().getString());

		// Reset first shows a confirmation alert; only the yes command on that alert restores the
		// presets and returns to the start form.
		m.commandAction(m.get_resetCommand(), m.get_startForm());
		assertSame(m.get_resetAlert(), Emulator.waitFor(m.get_resetAlert()));
		m.commandAction(m.get_yesCommand(), m.get_resetAlert());
		assertEquals(4, servers.size());
		assertEquals("Demo-0", servers.getString(0));
		assertSame(m.get_startForm(), Emulator.waitFor(m.get_startForm()));
	}
}
