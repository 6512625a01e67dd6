/*
 * A game's MIDlet sets the static values and calls start, which records the game's screen and
 * launches an AdSession thread. That thread drives the screens here through the show methods.
 * Those methods only set current; nothing appears until showCurrent puts it on the display. User
 * input comes back through commandAction and keyPressed, which set flags such as resultCode or the
 * cancel flags and wake any thread waiting on lock through waitFor. The canvas paints a media
 * offering centred, a banner at the top, or a status line, while a second thread steps animation
 * frames in a bottom corner; restoreDisplay hands previousScreen back.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * The SDK's context: the values a game sets, the settings and state the session shares, the
 * screens it shows and the full-screen canvas that paints the current offering.
 * A game calls start(midlet, mode) to run a session: 1 start-up, 3 level end, 4 game over,
 * 5 send to a friend.
 */
public final class AdContext extends Canvas implements CommandListener, Runnable {
	public static MIDlet midlet;
	public static int mode, uiMode = 1, progress, level, score, age = -1;
	public static String campaignName, portal, nickName, gender;
	public static boolean skipWait;

	public static String errorText, disclaimerErrorText, messageTitle, disclaimerTitle, disclaimerText, fatalErrorText, reportErrorTitle, reportErrorText;
	public static String ageLabel, genderLabel, ageFormTitle, phoneLabel, smsFormTitle, smsLabel, smsSentText, langText12, loadingText, couponPhoneTitle, smsPhoneTitle,
			pressKeyText, langText23, langText28, langText31, langText32, langText34;
	public static String choiceTexts[];
	public static String textDirection, colorScheme, firstUrl, offlineReportPage, offeringPage, mediaPage, updateStatusPage, languageFilePage, socketPort;
	public static boolean rightToLeft, inverted;
	public static Command okCommand, exitCommand, confirmCommand;
	/**
	 * connectionMode 1 sends AdWorker posts through the session's socket; any other value, the
	 * initial -1 included, uses HTTP.
	 */
	public static int connectionMode = -1, maxOfflineCycles;

	public static byte resultCode;
	public static String clientId, screenWidth, screenHeight, couponPhone, smsPhone;
	public static int maxCycles, offlineCycles, statusCounter;
	public static boolean offline, offlineMode, noCampaign, hasStartOffering, offeringCached, offeringReady, useNextStores, startupPhase, cycleCounted;
	public static boolean actionPending, reportFailed, reportPending, choiceActive, mediaPending, firstOffering = true;
	public static boolean phoneCancelled, smsCancelled, phoneRequested, smsRequested;
	public static byte mediaData[], animationData[];
	/**
	 * commandAction and keyPressed notify this monitor, so a thread in waitFor(lock, ...) resumes
	 * on each command or key.
	 */
	public static final Object lock = new Object();
	public static TextField ageField, phoneField, smsField;
	public static ChoiceGroup choiceGroup;
	public static Displayable previousScreen;
	public static AdContext mediaOwner;
	public static AdSession session;

	private static AdContext instance;
	public byte imageData[];
	public Image media;
	private Image banner, animation;
	private int frame;
	private byte offeringState = 3;
	private boolean animating, released, phoneForCoupon;
	private String status;
	private Displayable current;
	private Form phoneForm;

	/**
	 * Synchronized so that threads calling at the same time still share one canvas, which is built
	 * on first use.
	 */
	public static synchronized AdContext getInstance() {
		if (instance == null)
			instance = new AdContext();
		return instance;
	}

	private AdContext() {
		setFullScreenMode(true);
	}

	/** Runs the session for the given mode on a new thread; the game sets its values first. */
	public static void start(MIDlet game, int sessionMode) {
		midlet = game;
		mode = sessionMode;
		// Read before any SDK screen is set, so restoreDisplay can return to the game's own
		// screen; if an SDK screen were current here, that screen would be captured instead.
		previousScreen = Display.getDisplay(game).getCurrent();
		// The canvas is full-screen, so these sizes are the whole display, later sent as the "w"
		// and "h" request values.
		screenWidth = String.valueOf(getInstance().getWidth());
		screenHeight = String.valueOf(getInstance().getHeight());
		session = new AdSession();
		// start returns at once; the session runs on its own thread.
		new Thread(session).start();
	}

	/**
	 * A negative ms waits until notified with no time limit, and 0 does the same under
	 * Object.wait; an interrupt just ends the wait.
	 */
	public static void waitFor(Object lock, long ms) {
		synchronized (lock) {
			try {
				if (ms < 0)
					lock.wait();
				else
					lock.wait(ms);
			} catch (InterruptedException e) {}
		}
	}

	private static void notifyLock() {
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	/**
	 * For each name/value pair, pathStyle appends "/n=v"; otherwise the first pair gets '?'
	 * (unless url already ends in '?') and later pairs get '&'. For example, ("h/p",
	 * {"a","1","b","2"}, false) gives "h/p?a=1&b=2", and with pathStyle it gives "h/p/a=1/b=2".
	 * pairs needs an even length, because an odd one throws at pairs[i + 1]; values are appended
	 * as given.
	 */
	public String buildUrl(String url, String pairs[], boolean pathStyle) {
		StringBuffer result = new StringBuffer(url);
		for (int i = 0; i < pairs.length; i += 2) {
			if (pathStyle)
				result.append('/');
			else if (i > 0)
				result.append('&');
			else if (!url.endsWith("?"))
				result.append('?');
			result.append(pairs[i]).append('=').append(pairs[i + 1]);
		}
		return result.toString();
	}

	/**
	 * Lets the session decide when each prepared screen actually appears.
	 */
	public void showCurrent() {
		Display.getDisplay(midlet).setCurrent(current);
	}

	/**
	 * Every form reports to this listener and becomes current; pass null as second for a
	 * one-command form.
	 */
	private Form newForm(String title, Command first, Command second) {
		Form form = new Form(title);
		form.addCommand(first);
		if (second != null)
			form.addCommand(second);
		form.setCommandListener(this);
		current = form;
		return form;
	}

	public void showStartScreen() {
		newForm(disclaimerTitle, okCommand, exitCommand).append(disclaimerText);
	}

	public void showAgeForm() {
		Form form = newForm(ageFormTitle, okCommand, null);
		// ageField and choiceGroup stay static so the session can read the age, at most 3 digits,
		// and the gender choice after OK.
		ageField = new TextField(ageLabel, "", 3, TextField.NUMERIC);
		choiceGroup = new ChoiceGroup(genderLabel, Choice.EXCLUSIVE, choiceTexts, null);
		form.append(ageField);
		form.append(choiceGroup);
	}

	public void showChoices(String title, String text, String names[]) {
		Form form = newForm(title, confirmCommand, null);
		form.append(text);
		choiceGroup = new ChoiceGroup(null, Choice.EXCLUSIVE, names, null);
		form.append(choiceGroup);
	}

	public void showPhoneForm(boolean coupon) {
		// commandAction uses phoneForCoupon and phoneForm to decide which cancel flag Exit sets.
		phoneForCoupon = coupon;
		String number;
		if (coupon) {
			// Loads the stored number first, so the field opens prefilled with it.
			session.loadCouponPhone();
			number = couponPhone;
		} else {
			session.loadSmsPhone();
			number = smsPhone;
		}
		phoneField = new TextField(phoneLabel, number, 20, TextField.PHONENUMBER);
		phoneForm = newForm(coupon ? couponPhoneTitle : smsPhoneTitle, okCommand, exitCommand);
		phoneForm.append(phoneField);
	}

	public void showSmsForm() {
		smsField = new TextField(smsLabel, "", 20, TextField.PHONENUMBER);
		newForm(smsFormTitle, okCommand, exitCommand).append(smsField);
	}

	public void showSmsConfirmation() {
		showMessage(messageTitle, smsSentText);
	}

	private void showAlert(String title, String text, AlertType type) {
		Alert alert = new Alert(title, text, null, type);
		// FOREVER, together with the OK command, keeps the alert up until the user confirms, and
		// that command wakes the session through commandAction.
		alert.setTimeout(Alert.FOREVER);
		alert.addCommand(okCommand);
		alert.setCommandListener(this);
		current = alert;
	}

	public void showError(String text) {
		showAlert(messageTitle, text, AlertType.ERROR);
	}

	public void showMessage(String title, String text) {
		showAlert(title, text, AlertType.INFO);
	}

	public void showAlert(String title, String text) {
		showAlert(title, text, AlertType.WARNING);
	}

	public void showLoading() {
		status = loadingText;
		current = this;
		repaint();
	}

	/** The loading is over: where the session now waits for the user, the canvas asks for a key. */
	public void hideLoading() {
		status = pressKeyText;
		// The canvas is only pushed when the session will wait for a key; status still changes, so
		// the prompt shows if the canvas is already on screen.
		if (!skipWait && !offline && !reportFailed) {
			current = this;
			showCurrent();
		}
		repaint();
	}

	public void commandAction(Command c, Displayable d) {
		if (c == exitCommand) {
			// Exit on the phone form sets only the matching cancel flag; Exit anywhere else sets
			// resultCode 1, which onTaskDone in mode 1 turns into ending the MIDlet. Every
			// command, OK included, wakes the session.
			if (d == phoneForm) {
				if (phoneForCoupon)
					phoneCancelled = true;
				else
					smsCancelled = true;
			} else
				resultCode = 1;
		}
		notifyLock();
	}

	/** A key on the canvas dismisses the offering shown, or hands the screen back once the session let it go. */
	protected void keyPressed(int keyCode) {
		// After releaseDisplay the key only hands back the game's screen; otherwise it clears the
		// offering.
		if (released)
			restoreDisplay();
		else
			setOfferingState((byte) 3);
		notifyLock();
	}

	public void sendSms(String number) throws ConnectionNotFoundException {
		midlet.platformRequest("sms:" + number);
	}

	/**
	 * A decode failure, and null data as well through the caught exception, give null, which paint
	 * treats as having no image.
	 */
	public Image createMedia(byte data[]) {
		try {
			return Image.createImage(data, 0, data.length);
		} catch (Exception e) {
			return null;
		}
	}

	public void setAnimation(byte data[]) {
		animation = (data == null) ? null : createMedia(data);
	}

	public void prepareMedia() {
		// Clearing animating ends a running loop after its current wait; frame resets so the next
		// animation starts at its first frame.
		animating = false;
		frame = 0;
	}

	public void prepareDisplay() {
		setFullScreenMode(true);
		status = null;
	}

	public void startAnimation() {
		// No second loop thread starts while animating is set.
		if (animation != null && !animating) {
			animating = true;
			new Thread(this).start();
		}
	}

	/** Animation loop: the animation image holds square frames side by side. */
	public void run() {
		while (animating && animation != null) {
			// The frame count is width divided by height, so a 96x16 strip gives 6 frames and
			// frame runs 1, 2, 3, 4, 5, 0. Math.max keeps the divisor at least 1 when the image is
			// taller than it is wide.
			frame = (frame + 1) % Math.max(1, animation.getWidth() / animation.getHeight());
			repaint();
			// Each frame lasts about 200 ms; prepareMedia or setOfferingState(3) ends the loop.
			waitFor(this, 200L);
		}
	}

	/** 1 shows the media offering, 2 the banner, 3 none. */
	public void setOfferingState(byte state) {
		offeringState = state;
		// State 3 stops the animation but leaves the current screen; states 1 and 2 push the
		// canvas and clear status so the image paints instead of text, and state 2 decodes
		// imageData again on each call.
		if (state == 3) {
			animating = false;
		} else {
			if (state == 2)
				banner = createMedia(imageData);
			status = null;
			current = this;
			showCurrent();
		}
		repaint();
	}

	public void releaseDisplay() {
		// If the canvas is showing, it stays with the key prompt and the next key restores the
		// game; otherwise the game's screen returns at once.
		if (current == this) {
			released = true;
			hideLoading();
		} else
			restoreDisplay();
	}

	public void restoreDisplay() {
		released = false;
		setOfferingState((byte) 3);
		current = previousScreen;
		showCurrent();
	}

	/** 1: the start-up failed, 2: the session thread ended, 3: the offerings are done. */
	public void onTaskDone(int code) {
		// Codes other than 1 and 3 take the remaining branches: in mode 1 with resultCode 1 (Exit
		// pressed) the MIDlet ends; otherwise the game's screen comes back unless it was released,
		// in which case the pending key does that.
		if (code == 1)
			setOfferingState((byte) 3);
		else if (code == 3)
			releaseDisplay();
		else if (resultCode == 1 && mode == 1)
			midlet.notifyDestroyed();
		else if (!released)
			restoreDisplay();
	}

	protected void paint(Graphics g) {
		int width = getWidth(), height = getHeight();
		// inverted swaps the background and text colours; rightToLeft moves the status text to the
		// right edge.
		g.setColor(inverted ? 0x000000 : 0xFFFFFF);
		g.fillRect(0, 0, width, height);
		g.setColor(inverted ? 0xFFFFFF : 0x000000);
		int x = rightToLeft ? width - 2 : 2;
		int anchor = Graphics.TOP | (rightToLeft ? Graphics.RIGHT : Graphics.LEFT);
		Image image = (offeringState == 1) ? media : (offeringState == 2) ? banner : null;
		if (image != null) {
			if (offeringState == 1)
				g.drawImage(image, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
			else
				g.drawImage(image, width / 2, 0, Graphics.HCENTER | Graphics.TOP);
			if (animating && animation != null) {
				int size = animation.getHeight();
				int left = rightToLeft ? width - size - 2 : 2;
				// The clip is a square the animation's height, 2 pixels in from the bottom corner.
				// Drawing the strip shifted left by frame * size shows only that frame; for
				// example, size 16 and frame 2 draw it at left - 32.
				g.setClip(left, height - size - 2, size, size);
				g.drawImage(animation, left - frame * size, height - size - 2, Graphics.TOP | Graphics.LEFT);
			}
		} else if (status != null)
			g.drawString(status, x, height / 2, anchor);
	}
}
