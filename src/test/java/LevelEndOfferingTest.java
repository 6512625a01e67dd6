/*
 * Checks level-end offerings taken from the stored set. Level 2 with progress 60 shows the canvas,
 * level 3 with progress 30 returns straight to the game, and neither sends a request. The next
 * online start-up then uploads reports for both.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelEndOfferingTest {
	static void levelEnd(int level, int progress) {
		AdContext.level = level;
		AdContext.progress = progress;
		AdContext.score = level * 100;
		Phone.run(3);
	}

	@Test
	public void levelEndShowsTheStoredOfferingFromItsMinimumAndReportsAtTheNextOnlineStartUp() throws Exception {
		Phone phone = new Phone(0, 0, 2, false);
		phone.online(true);
		Phone.cached();

		// The count must be the same after both level ends, which shows they ran only from stored
		// data.
		int requests = phone.server.requests.size();
		levelEnd(2, 60);
		Phone.waitForScreen("");
		assertSame(AdContext.getInstance(), Phone.display().getCurrent());
		Phone.dismiss();
		levelEnd(3, 30);
		Phone.waitForSessionEnd();
		assertEquals("Example game", Phone.display().getCurrent().getTitle());
		assertEquals(requests, phone.server.requests.size());

		phone.online(false);
		String report = phone.request("POST /ad/OfflineReport");
		assertTrue(report, report.contains("pe=30&le=3/sc=300/"));
		assertTrue(report, report.contains("/oi=1/n=1/ed=1-2"));
		assertTrue(report, report.contains("/oi=1/n=1/ed=~"));
	}
}
