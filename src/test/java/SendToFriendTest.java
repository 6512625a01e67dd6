/*
 * Checks send to a friend. A number with '+' in the middle is refused and the form returns, while
 * a valid one opens an sms: platform request and queues the report. A second session cancelled
 * with Exit sets resultCode 1, returns to the game and sends nothing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SendToFriendTest {
	@Test
	public void sendToAFriendAsksForAGoodNumberSendsTheSmsAndQueuesTheReport() throws Exception {
		Phone phone = new Phone();
		phone.online(true);

		Phone.run(5);
		Phone.waitForScreen("Send to a friend");
		Phone.type("12+34");
		Phone.press("OK");
		Phone.waitForScreen("Send to a friend");
		Phone.type("+4915112345");
		Phone.press("OK");
		Phone.waitForSessionEnd();
		assertEquals("Example game", Phone.display().getCurrent().getTitle());
		Thread.sleep(500);
		// A single request so far shows the refused number opened nothing.
		assertEquals(1, Phone.platformRequests.size());
		assertTrue(Phone.platformRequests.get(0).endsWith("sms:+4915112345"));
		String report = Phone.record("IAOfflineReport");
		assertTrue(report, report.contains("/cn=example/s=5002/ca=100/oi=0/v=18973/w=176/h=220/d="));
		assertTrue(report, report.endsWith("/ed=1-6-+4915112345-"));

		Phone.run(5);
		Phone.waitForScreen("Send to a friend");
		Phone.press("Exit");
		Phone.waitForSessionEnd();
		assertEquals(1, AdContext.resultCode);
		assertEquals("Example game", Phone.display().getCurrent().getTitle());
		Thread.sleep(500);
		// Still one request: Exit sent no SMS.
		assertEquals(1, Phone.platformRequests.size());
	}
}
