/*
 * Stand-in for the ad network's server, not the real service: it answers the pages that AdSession and
 * AdWorker call with placeholder offerings built from the request's parameters and blank PNG images,
 * serves Strings.txt as the language file, and prints every request it gets.
 *
 * java stubs/AdServer.java [--port 8080] [--socket 82] [--max-cycles 3] [--choice]
 *   --socket     also answers "POST path HTTP/1.1" requests on that port (connection mode 1)
 *   --max-cycles the number of start-ups that ClientStart allows before the next online one
 *   --choice     the offerings are a choice (group type 4) instead of media and banners
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class AdServer {
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/** The status of the socket answers, and HTTP answers sent without a length, as some servers do. */
	public volatile int socketStatus = 200;
	public volatile boolean chunked;
	private final String[] texts;
	private final HttpServer http;
	private ServerSocket socketServer;
	private final int maxCycles;
	private final boolean choice;
	private int lastClientId = 1000, lastSessionId = 5000;

	public AdServer(int port, int socketPort, int maxCycles, boolean choice) throws IOException {
		this.maxCycles = maxCycles;
		this.choice = choice;
		texts = new String(Files.readAllBytes(new File("src/main/resources/Strings.txt").toPath()), StandardCharsets.UTF_8).split("\n");
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		http.start();
		if (socketPort > 0) {
			texts[33] = "1";
			texts[41] = String.valueOf(socketPort);
			socketServer = new ServerSocket(socketPort, 0, InetAddress.getLoopbackAddress());
			Thread accepter = new Thread(this::acceptSockets);
			accepter.setDaemon(true);
			accepter.start();
		}
		int httpPort = http.getAddress().getPort();
		texts[24] = "http://127.0.0.1" + (httpPort == 80 ? "" : ":" + httpPort) + "/ad/ClientStart";
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() throws IOException {
		http.stop(0);
		if (socketServer != null)
			socketServer.close();
	}

	public static void main(String[] args) throws IOException {
		int port = 8080, socketPort = 0, maxCycles = 3;
		boolean choice = false;
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--port"))
				port = Integer.parseInt(args[++i]);
			else if (args[i].equals("--socket"))
				socketPort = Integer.parseInt(args[++i]);
			else if (args[i].equals("--max-cycles"))
				maxCycles = Integer.parseInt(args[++i]);
			else if (args[i].equals("--choice"))
				choice = true;
		}
		AdServer server = new AdServer(port, socketPort, maxCycles, choice);
		System.out.println("Stand-in ad server on http://127.0.0.1:" + server.port() + "/ad/" + (socketPort > 0 ? ", socket port " + socketPort : ""));
	}

	private void handle(HttpExchange exchange) throws IOException {
		String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
		byte[] answer = answer(exchange.getRequestMethod(), exchange.getRequestURI().getRawPath()
				+ (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery()), body);
		exchange.sendResponseHeaders(200, chunked ? 0 : answer.length);
		exchange.getResponseBody().write(answer);
		exchange.close();
	}

	private void acceptSockets() {
		try {
			while (true) {
				Socket client = socketServer.accept();
				Thread reader = new Thread(() -> serveSocket(client));
				reader.setDaemon(true);
				reader.start();
			}
		} catch (IOException closed) {
		}
	}

	/** One connection: "POST path HTTP/1.1" requests one after another, each answered with its headers and body at once. */
	private void serveSocket(Socket client) {
		try (Socket s = client) {
			InputStream in = s.getInputStream();
			OutputStream out = new BufferedOutputStream(s.getOutputStream());
			String requestLine;
			while ((requestLine = readLine(in)) != null) {
				int length = 0;
				for (String header; !(header = readLine(in)).isEmpty();)
					if (header.toLowerCase().startsWith("content-length:"))
						length = Integer.parseInt(header.substring(15).trim());
				byte[] body = new byte[length];
				for (int read = 0; read < length;)
					read += in.read(body, read, length - read);
				String[] parts = requestLine.split(" ");
				byte[] answer = answer("SOCKET " + parts[0], parts[1], new String(body, StandardCharsets.UTF_8));
				out.write(("HTTP/1.1 " + socketStatus + (socketStatus == 200 ? " OK" : " Error") + "\r\nContent-Length: " + answer.length + "\r\n\r\n")
						.getBytes(StandardCharsets.US_ASCII));
				out.write(answer);
				out.flush();
			}
		} catch (Exception closed) {
		}
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		int c;
		while ((c = in.read()) != '\n') {
			if (c == -1)
				return null;
			if (c != '\r')
				line.append((char) c);
		}
		return line.toString();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;)
			all.write(buffer, 0, n);
		return all.toByteArray();
	}

	/** Parameters as "?k=v&k=v" or, for the path-style reports, "/k=v/k=v". */
	private static Map<String, String> parameters(String target) {
		Map<String, String> values = new HashMap<>();
		for (String pair : target.split("[?&/]")) {
			int equals = pair.indexOf('=');
			if (equals > 0)
				values.put(pair.substring(0, equals), pair.substring(equals + 1));
		}
		return values;
	}

	synchronized byte[] answer(String method, String target, String body) throws IOException {
		String request = method + " " + target + (body.isEmpty() ? "" : "  body: " + body);
		requests.add(request);
		System.out.println(request);
		String page = target.substring(target.indexOf("/ad/") + 4).split("[/?]")[0];
		Map<String, String> values = parameters(target);
		String text;
		if (page.equals("ClientStart"))
			text = clientStart(values);
		else if (page.equals(texts[37]))
			text = offering(Integer.parseInt(values.get("oi")));
		else if (page.equals(texts[38]))
			return image(values);
		else if (page.equals(texts[36]))
			text = "offlineReportOK";
		else if (page.equals(texts[40]))
			text = String.join("\n", texts);
		else
			text = "OK";
		return text.getBytes(StandardCharsets.UTF_8);
	}

	/** Session id, client id, phone flag (0: ask), language code and version, offerings (0: yes), start offering kept (1), maxCycles. */
	private String clientStart(Map<String, String> values) {
		String client = values.get("eci");
		if (client == null || client.isEmpty())
			client = values.get("ci");
		if (client == null || client.isEmpty() || client.equals("-1"))
			client = String.valueOf(++lastClientId);
		return ++lastSessionId + "|" + client + "|0|en|1|0|1|" + maxCycles + "|";
	}

	/** oi 0 start, 1 first level, 2 game over, 3 last level: ca|oi|x|minProgress|message|x|groups|..., then the extra media names. */
	private String offering(int oi) {
		String group;
		if (choice)
			group = "4|a|Special offer|Pick one:|5|6Visit our sitehttp://127.0.0.1/|2Call ushttp5550100|7Get a coupon|1Get it by SMS|8No thanks|";
		else
			group = ((oi % 2 == 0) ? "1" : "2") + "|a|" + (10 + oi) + "|" + (oi < 2 ? String.valueOf(20 + oi) : "-1") + "|";
		return (100 + oi) + "|" + oi + "|0|" + (oi % 2 == 1 ? 50 : 0) + "|Offer " + oi + " from the example sponsor|0|1|" + group
				+ (oi == 0 ? "1|logo|" : "0|");
	}

	/** A plain placeholder PNG: the offering image (ii), a strip of three animation frames (ai) or a small extra image (in). */
	private static byte[] image(Map<String, String> values) throws IOException {
		int width = 16, height = 16;
		if (values.containsKey("ii")) {
			width = Integer.parseInt(values.get("w")) * 3 / 4;
			height = Integer.parseInt(values.get("h")) / 3;
		} else if (values.containsKey("ai"))
			width = 48;
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		for (int x = 0; x < width; x += height) {
			g.setColor(new Color(0x909090 + 0x202020 * (x / height % 3)));
			g.fillRect(x, 0, Math.min(height, width - x), height);
		}
		g.setColor(Color.DARK_GRAY);
		g.drawRect(0, 0, width - 1, height - 1);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}
}
