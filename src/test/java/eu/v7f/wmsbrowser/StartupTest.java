package eu.v7f.wmsbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import standin.HttpStandIn;

public class StartupTest {
	@Test
	public void splashThenNetworkStatusThenMainSettings() throws Exception {
		WMSBrowserMidlet m = Emulator.start();
		assertSame(m.get_networkForm(), Emulator.waitFor(m.get_networkForm()));
		for (int i = 0; i < 100 && !m.get_networkMessage().getText().equals(HttpStandIn.STATUS_TEXT); i++) {
			Thread.sleep(100);
		}
		assertEquals(HttpStandIn.STATUS_TEXT, m.get_networkMessage().getText());
		m.commandAction(m.get_backToStartCommand(), m.get_networkForm());
		assertSame(m.get_startForm(), Emulator.waitFor(m.get_startForm()));
	}
}
