/*
 * Checks a first start-up with the server set to chunked: the disclaimer, an age form refused
 * until an age is typed, the start offering with its media, and the expected requests. It also
 * checks the stored client id, the prefetched next offering and statusCounter 2, and that Exit on
 * the disclaimer ends the game before any request.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartUpOfferingTest {
	@Test
	public void firstStartUpShowsTheStartOfferingAndStoresTheNextOnesSentWithoutALength() throws Exception {
		Phone phone = new Phone();
		// Set before the first request, so every response in this test goes out under the chunked
		// flag.
		phone.server.chunked = true;
		Phone.waitForScreen("Sponsored game");
		Phone.press("OK");
		Phone.waitForScreen("About you");
		// OK without an age is expected to return to the same form; onlineStartUp then types 25.
		Phone.press("OK");
		phone.onlineStartUp(false);
		Phone.waitForScreen("");
		assertNotNull(AdContext.getInstance().media);
		Phone.dismiss();

		String[] expected = { "GET /ad/ClientStart?ca=0&cn=example", "&eci=", "GET /ad/LanguageFile?la=en", "&a=25&g=boy&s=5001", "/ad/GetOffering?ca=0&oi=0",
				"ii=10", "ai=20", "in=logo", "POST /ad/UpdateStatus/cn=example/s=5002/ca=100/oi=0", "body: 1-1", "oi=1&", "oi=2&", "oi=3&", "ii=11", "ii=12", "ii=13" };
		for (String part : expected)
			assertTrue(part + " in " + phone.server.requests, phone.received(part));
		assertEquals("1001", Phone.record("IAClientID"));
		assertEquals("101|1|0|50|Offer 1 from the example sponsor|0|1|2|a|11|21|0|", Phone.record("next_IAFirstOfferingDetails"));
		// 2 means the worker finished all four offerings.
		assertEquals(2, AdContext.statusCounter);
	}

	@Test
	public void exitOnTheDisclaimerEndsTheGame() throws Exception {
		Phone phone = new Phone();
		Phone.waitForScreen("Sponsored game");
		Phone.press("Exit");
		for (int i = 0; i < 100 && AdContext.resultCode != 1; i++)
			Thread.sleep(50);
		assertEquals(1, AdContext.resultCode);
		for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == AdContext.midlet; i++)
			Thread.sleep(50);
		assertTrue(MIDletBridge.getCurrentMIDlet() != AdContext.midlet);
		// An empty request list shows the disclaimer comes before any network call.
		assertTrue(phone.server.requests.isEmpty());
	}
}
