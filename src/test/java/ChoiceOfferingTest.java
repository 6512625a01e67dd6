/*
 * Drives an online start-up whose offering is a choice form and checks two picks. A coupon pick
 * asks for a phone number until it gets one, then stores it in IACouponPhone and reports it. A
 * link pick reports itself and then opens a click-through URL through a platform request.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChoiceOfferingTest {
	@Test
	public void couponPickAsksForAGoodNumberThenStoresAndReportsIt() throws Exception {
		Phone phone = new Phone(0, 0, 1, true);
		phone.onlineStartUp(true, "Special offer");
		Phone.waitForScreen("Special offer");
		Phone.select(2);
		Phone.press("Select");
		Phone.waitForScreen("Coupon");
		// The first OK, before any number is typed, is expected to bring the Coupon form back.
		Phone.press("OK");
		Phone.waitForScreen("Coupon");
		Phone.type("5550123");
		Phone.press("OK");
		phone.waitForRequest("POST /ad/UpdateStatus/cn=example/s=5002/ca=100/oi=0/v=18973/pe=0/sc=0/le=0/w=176/h=220/d=");
		assertTrue(phone.received("body: 1-4-3-5550123"));
		assertEquals("5550123", Phone.record("IACouponPhone"));
		Phone.waitForScreen("Coupon");
		Phone.press("OK");
		Phone.waitForScreen("Example game");
	}

	@Test
	public void linkPickReportsAndOpensTheClickThroughLink() throws Exception {
		Phone phone = new Phone(0, 0, 1, true);
		phone.onlineStartUp(true, "Special offer");
		Phone.waitForScreen("Special offer");
		Phone.select(0);
		Phone.press("Select");
		phone.waitForRequest("body: 1-4-1");
		Phone.waitForScreen("");
		// The link pick leaves the canvas waiting for a key before the game's screen returns.
		Phone.key();
		Phone.waitForScreen("Example game");
		Phone.waitForSessionEnd();
		// Gives the platform request time to reach platformRequests before the last entry is read.
		Thread.sleep(500);
		String url = Phone.platformRequests.get(Phone.platformRequests.size() - 1);
		assertTrue(url, url.contains("URL: http://127.0.0.1:" + phone.server.port() + "/ad/UpdateStatus/cn=example/ca=100/oi=0/v=18973/"));
		assertTrue(url, url.endsWith("/s=5002/ed=1-4-1"));
	}
}
