/*
 * Runs an online start-up with the lines of AdExampleSocket.jad added. It checks that the first
 * two requests go out as plain GETs and that the session's and worker's later posts use the socket
 * with connectionMode 1. A socket status of 500 then makes the next start-up show errorText.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

public class SocketModeTest {
	@Test
	public void startUpInSocketModeSendsTheSessionAndWorkerRequestsOverTheSocketAndShowsAnErrorStatus() throws Exception {
		String[] jad = new String(Files.readAllBytes(Paths.get("AdExampleSocket.jad")), "UTF-8").split("\n");
		// Port 80 makes Phone write firstURL without a port; 82 becomes the server's socket port.
		Phone phone = new Phone(80, 82, 3, false, jad);
		phone.onlineStartUp(true);
		Phone.waitForScreen("");
		assertNotNull(AdContext.getInstance().media);
		Phone.dismiss();
		assertEquals(1, AdContext.connectionMode);
		String[] expected = { "GET /ad/ClientStart?ca=0&cn=example", "GET /ad/LanguageFile?", "SOCKET POST /ad/ClientStart?ca=0&w=176&h=220&v=18973&cn=example&ni=a&a=25",
				"SOCKET POST /ad/GetOffering?ca=0&oi=0", "SOCKET POST /ad/Media?cn=example&ca=100&ii=10", "SOCKET POST /ad/Media?cn=example&ca=100&in=logo",
				"SOCKET POST /ad/UpdateStatus/cn=example/s=5002/ca=100/oi=0", "SOCKET POST /ad/GetOffering?ca=0&oi=3", "SOCKET POST /ad/Media?cn=example&ca=103&ii=13" };
		for (String part : expected)
			assertTrue(part + " in " + phone.server.requests, phone.received(part));

		// Only the socket status changes, so the error comes from the socket path.
		phone.server.socketStatus = 500;
		Phone.run(1);
		Phone.startUp(false);
		assertEquals(AdContext.errorText, ((Alert) Phone.waitForScreen("Message", false)).getString());
		Phone.waitForScreen("Example game");
	}
}
