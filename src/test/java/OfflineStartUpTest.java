/*
 * Checks two offline paths. Reports queued by a cached start-up are posted at the next online
 * start-up and their store is removed. With the server stopped, four start-ups each show
 * errorText, and the fifth ends in fatalErrorText, resultCode 1 and the MIDlet leaving.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Alert;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class OfflineStartUpTest {
	@Test
	public void queuedReportsAreUploadedWhenDueAndAnUnreachableServerEndsInTheFatalError() throws Exception {
		Phone phone = new Phone(0, 0, 2, false);
		phone.online(true);
		Phone.cached();
		assertFalse(phone.received("ClientStart?ca=100"));
		phone.online(false);
		String report = phone.request("POST /ad/OfflineReport");
		assertTrue(report, report.contains("body: ClientStart?ca=100&cn=example&w=176&h=220&v=18973&po=demo&ci=1001&ed=&d="));
		assertTrue(report, report.contains("/ed=1-1"));
		// Opening without creating throws once the queue store has been deleted, so finding the
		// store fails the test.
		try {
			Phone.record("IAOfflineReport");
			fail("the queue was not cleared");
		} catch (RecordStoreNotFoundException cleared) {
		}

		phone.server.stop();
		for (int run = 0; run < 4; run++) {
			Phone.run(1);
			// The disclaimer is expected on every run after the first.
			Phone.startUp(run > 0);
			assertEquals(AdContext.errorText, ((Alert) Phone.waitForScreen("Message", false)).getString());
			Phone.waitForScreen("Example game");
		}
		// The failed start-up's request stays stored for a later report.
		assertTrue(Phone.record("IAStartOffReport").contains("ClientStart?ca=100&cn=example"));
		Phone.run(1);
		Phone.waitForScreen("Sponsored game");
		Phone.press("OK");
		assertEquals(AdContext.fatalErrorText, ((Alert) Phone.waitForScreen("Message", false)).getString());
		Phone.waitForSessionEnd();
		assertEquals(1, AdContext.resultCode);
		// Another MIDlet being current shows the example was destroyed.
		assertTrue(MIDletBridge.getCurrentMIDlet() != AdContext.midlet);
	}
}
