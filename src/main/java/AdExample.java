/*
 * A sample MIDlet that shows its own form, sets the campaign values and runs a start-up session
 * once that form is current. Its commands update level, progress and score, then start a
 * level-end, game-over or send-to-a-friend session.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/** Example game: runs the start-up offering at start and the other modes from its commands. */
public class AdExample extends MIDlet implements CommandListener, Runnable {
	private final Command levelEnd = new Command("Level end", Command.SCREEN, 1);
	private final Command gameOver = new Command("Game over", Command.SCREEN, 2);
	private final Command sendToFriend = new Command("Send to a friend", Command.SCREEN, 3);
	private final Command exit = new Command("Exit", Command.EXIT, 4);
	private Form game;
	private int level;

	protected void startApp() {
		// startApp can run again after a pause; without this check the form would be rebuilt and
		// the start-up run again.
		if (game != null)
			return;
		game = new Form("Example game");
		game.append("Level 1");
		game.addCommand(levelEnd);
		game.addCommand(gameOver);
		game.addCommand(sendToFriend);
		game.addCommand(exit);
		game.setCommandListener(this);
		Display.getDisplay(this).setCurrent(game);
		AdContext.campaignName = "example";
		AdContext.portal = "demo";
		Display.getDisplay(this).callSerially(this);
	}

	/** The start-up runs once the game's screen is shown, so that the SDK hands that screen back. */
	public void run() {
		AdContext.start(this, 1);
	}

	protected void pauseApp() {}

	protected void destroyApp(boolean unconditional) {}

	public void commandAction(Command c, Displayable d) {
		if (c == exit) {
			notifyDestroyed();
			return;
		}
		// Only a level end raises level, so game over and send to a friend report the current
		// level.
		if (c == levelEnd)
			level++;
		AdContext.level = level;
		// Progress is 30 per level and score 100 per level; after two level ends that gives 60 and
		// 200.
		AdContext.progress = level * 30;
		AdContext.score = level * 100;
		AdContext.nickName = "player";
		game.deleteAll();
		game.append("Level " + (level + 1) + ", score " + AdContext.score);
		// Maps the command to a session mode: level end 3, game over 4, any other (send to a
		// friend) 5.
		AdContext.start(this, (c == levelEnd) ? 3 : (c == gameOver) ? 4 : 5);
	}
}
