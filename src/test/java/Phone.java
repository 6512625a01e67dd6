import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.device.ui.CommandUI;

/** The example game in MicroEmulator's headless emulator, against the stand-in, used as a person would. */
class Phone {
	/**
	 * Synchronized because the emulator reports platform requests as messages from its own thread.
	 */
	static final List<String> platformRequests = Collections.synchronizedList(new ArrayList<String>());
	static {
		Message.addListener((level, title, text, error) -> platformRequests.add(text));
	}
	final AdServer server;

	/** Starts the stand-in and the example; the JAD lines are added to the example's JAD. */
	Phone(int port, int socketPort, int maxCycles, boolean choice, String... jadLines) throws Exception {
		server = new AdServer(port, socketPort, maxCycles, choice);
		File jad = File.createTempFile("AdExample", ".jad");
		jad.deleteOnExit();
		try (FileWriter out = new FileWriter(jad)) {
			out.write("MIDlet-1: AdExample, , AdExample\nMIDlet-Name: AdExample\nMIDlet-Vendor: Example\nMIDlet-Version: 1.0\n");
			// Port 80 is left out of the URL.
			out.write("IA-X-firstURL: http://127.0.0.1" + (port == 80 ? "" : ":" + server.port()) + "/ad/ClientStart\n");
			for (String line : jadLines)
				out.write(line + "\n");
		}
		// Cleared so waitForScreen sees no screen until the new example has started.
		AdContext.midlet = null;
		Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", jad.getPath(), "AdExample" });
	}

	Phone() throws Exception {
		this(0, 0, 3, false);
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(AdContext.midlet).getDisplayAccess();
	}

	/** Waits for a screen of that title ("" for the SDK's canvas) while the session waits for the user or has ended. */
	static Displayable waitForScreen(String title) throws InterruptedException {
		return waitForScreen(title, true);
	}

	static Displayable waitForScreen(String title, boolean idle) throws InterruptedException {
		// Up to 400 × 50 ms, 20 seconds.
		for (int i = 0; i < 400; i++) {
			Displayable current = (AdContext.midlet == null) ? null : display().getCurrent();
			// A screen with no title matches "".
			if (current != null && title.equals(current.getTitle() == null ? "" : current.getTitle()) && (!idle || sessionIdle()))
				return current;
			Thread.sleep(50);
		}
		throw new AssertionError("no screen " + title + ", current: " + display().getCurrent());
	}

	static void waitForSessionEnd() throws InterruptedException {
		for (int i = 0; i < 400 && sessionThread() != null; i++)
			Thread.sleep(50);
	}

	/**
	 * The session thread is the one with AdSession.run on its stack; null when none runs.
	 */
	static Thread sessionThread() {
		for (Thread thread : Thread.getAllStackTraces().keySet())
			for (StackTraceElement frame : thread.getStackTrace())
				if (frame.getClassName().equals("AdSession") && frame.getMethodName().equals("run"))
					return thread;
		return null;
	}

	/** True when no session thread runs, or it waits with no time limit. */
	static boolean sessionIdle() {
		Thread thread = sessionThread();
		if (thread == null)
			return true;
		StackTraceElement[] stack = thread.getStackTrace();
		// waitFor must be among the top 5 frames; deeper means the thread is busy.
		for (int i = 0; i < Math.min(5, stack.length); i++)
			if (stack[i].getMethodName().equals("waitFor"))
				return thread.getState() == Thread.State.WAITING;
		return false;
	}

	/** Fires the current screen's command with that label, as its soft key would. */
	static void press(String label) throws InterruptedException {
		Vector commands = display().getCurrentUI().getCommandsUI();
		for (int i = 0; i < commands.size(); i++) {
			Command command = ((CommandUI) commands.elementAt(i)).getCommand();
			if (command.getLabel().equals(label)) {
				Displayable on = display().getCurrent();
				// Calls the listener directly with the screen shown, as the soft key would.
				display().commandAction(command, on);
				awaitReaction(on);
				return;
			}
		}
		throw new AssertionError("no command " + label);
	}

	static void type(String text) {
		Form form = (Form) display().getCurrent();
		for (int i = 0; i < form.size(); i++)
			if (form.get(i) instanceof TextField)
				((TextField) form.get(i)).setString(text);
	}

	static void key() throws InterruptedException {
		Displayable on = display().getCurrent();
		// Any key will do; keyPressed ignores the code.
		display().keyPressed('5');
		awaitReaction(on);
	}

	/** Until the session has taken the user's action: it runs on, or another screen is shown. */
	static void awaitReaction(Displayable on) throws InterruptedException {
		// Up to 100 × 20 ms; ends once the session runs, the MIDlet is gone or another screen is
		// shown.
		for (int i = 0; i < 100 && sessionIdle() && MIDletBridge.getMIDletContext(AdContext.midlet) != null && display().getCurrent() == on; i++)
			Thread.sleep(20);
	}

	void waitForRequest(String part) throws InterruptedException {
		for (int i = 0; i < 200 && count(part) == 0; i++)
			Thread.sleep(50);
		if (count(part) == 0)
			throw new AssertionError("no request with " + part + " in " + server.requests);
	}

	boolean received(String part) {
		return count(part) > 0;
	}

	int count(String part) {
		int count = 0;
		synchronized (server.requests) {
			for (String request : server.requests)
				if (request.contains(part))
					count++;
		}
		return count;
	}

	String request(String part) {
		synchronized (server.requests) {
			for (String request : server.requests)
				if (request.contains(part))
					return request;
		}
		throw new AssertionError("no request with " + part + " in " + server.requests);
	}

	static String record(String store) throws Exception {
		RecordStore records = RecordStore.openRecordStore(store, false);
		try {
			// Reads the record with the highest id, the last one added.
			return new String(records.getRecord(records.getNextRecordID() - 1), "UTF-8");
		} finally {
			records.closeRecordStore();
		}
	}

	/** A session of that mode, as the example starts it. */
	static void run(int mode) {
		AdContext.start(AdContext.midlet, mode);
	}

	/** A start-up as far as its offering: the disclaimer when it is due, then the age form. */
	static void startUp(boolean disclaimer) throws InterruptedException {
		if (disclaimer) {
			waitForScreen("Sponsored game");
			press("OK");
		}
		waitForScreen("About you");
		type("25");
		press("OK");
	}

	/** An online start-up: after the loading, a key once the worker has fetched the next offerings, then the offering's first screen. */
	void onlineStartUp(boolean disclaimer, String next) throws InterruptedException {
		// The worker's last offering request; a new one shows the prefetch got that far.
		int prefetched = count("oi=3&");
		startUp(disclaimer);
		waitForScreen("");
		for (int i = 0; i < 200 && count("oi=3&") == prefetched; i++)
			Thread.sleep(50);
		// A margin for the worker after that request, before the key.
		Thread.sleep(200);
		key();
		// Not idle: the session may still be running when this screen appears.
		waitForScreen(next, false);
	}

	void onlineStartUp(boolean disclaimer) throws InterruptedException {
		onlineStartUp(disclaimer, "Message");
	}

	static void select(int index) {
		Form form = (Form) display().getCurrent();
		for (int i = 0; i < form.size(); i++)
			if (form.get(i) instanceof ChoiceGroup)
				((ChoiceGroup) form.get(i)).setSelectedIndex(index, true);
	}

	/** A start-up due online, from the disclaimer to the game's screen back; the example starts the first one itself. */
	void online(boolean first) throws InterruptedException {
		// The example runs the first start-up itself from startApp.
		if (!first)
			run(1);
		onlineStartUp(true);
		dismiss();
	}

	/** A start-up that shows the stored start offering and queues its reports. */
	static void cached() throws InterruptedException {
		run(1);
		startUp(false);
		dismiss();
	}

	/** The key that dismisses the offering on the canvas, and the game's screen back. */
	static void dismiss() throws InterruptedException {
		waitForScreen("");
		key();
		waitForScreen("Example game");
	}
}
