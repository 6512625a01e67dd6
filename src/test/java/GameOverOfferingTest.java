/*
 * Runs game over twice around a cached start-up: the first time the game's screen comes straight
 * back, the second time the stored offering shows on the canvas. The report that the next online
 * start-up uploads must carry progress 45 and the nick name.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameOverOfferingTest {
	@Test
	public void gameOverShowsTheStoredOfferingAndReportsTheNickName() throws Exception {
		Phone phone = new Phone(0, 0, 2, false);
		phone.online(true);
		AdContext.nickName = "player";
		AdContext.progress = 45;
		Phone.run(4);
		Phone.waitForSessionEnd();
		assertEquals("Example game", Phone.display().getCurrent().getTitle());

		Phone.cached();
		Phone.run(4);
		Phone.waitForScreen("");
		assertSame(AdContext.getInstance(), Phone.display().getCurrent());
		Phone.dismiss();

		// Only an online start-up uploads the queued report, so the checks read the OfflineReport
		// request it makes.
		phone.online(false);
		String report = phone.request("POST /ad/OfflineReport");
		assertTrue(report, report.contains("/ca=102/oi=2/v=18973/pe=45/sc=0/le=0/w=176/h=220/ni=player/"));
		assertTrue(report, report.contains("/ed=2-5-1"));
		assertTrue(report, report.contains("ni=player/d="));
		assertTrue(report, report.contains("/ed=1-5"));
	}
}
