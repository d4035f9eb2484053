/*
 * Stand-in for the game's online high-score server, for trying and testing the score submission
 * on this machine. It is not the real server: it keeps everything in memory while it runs.
 *
 * Start: java stubs/HighScoreServer.java PORT   (listens on this machine's loopback address only)
 *
 * A request is one DataOutputStream.writeUTF string of key=value fields, each ended by a form feed
 * (char 12), as unnamed.ServerRequest sends it. The answer is 200 with the fields pos, srl,
 * infLogin and infHelp, each ended by a form feed, or 401 when a user name comes with another
 * password than the one it was first sent with.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HighScoreServer {

	private static final List<Integer> scores = new ArrayList<>();
	private static final Map<String, String> passwords = new HashMap<>();
	private static int serials;

	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/", HighScoreServer::handle);
		server.start();
		System.out.println("high-score stand-in listening on port " + args[0]);
	}

	private static synchronized void handle(HttpExchange exchange) throws java.io.IOException {
		Map<String, String> fields = new HashMap<>();
		for (String field : new DataInputStream(exchange.getRequestBody()).readUTF().split("\f")) {
			int equals = field.indexOf('=');
			if (equals > 0) {
				fields.put(field.substring(0, equals), field.substring(equals + 1));
			}
		}

		String user = fields.getOrDefault("usr", "");
		String password = fields.getOrDefault("pwd", "");
		if (!password.equals(passwords.computeIfAbsent(user, name -> password))) {
			answer(exchange, 401, "");
			return;
		}

		int best = 0;
		int count = Integer.parseInt(fields.getOrDefault("ng", "0"));
		for (int i = 0; i < count; i++) {
			int score = Integer.parseInt(fields.get("s" + i));
			scores.add(score);
			best = Math.max(best, score);
		}
		int position = 1;
		for (int score : scores) {
			if (score > best) {
				position++;
			}
		}

		// The game sends "srl=" followed by a NUL character until it has been handed a serial.
		String serial = fields.getOrDefault("srl", "").replace("\0", "");
		if (serial.isEmpty()) {
			serial = "S" + (++serials);
		}

		answer(exchange, 200, "pos=" + position + "\f" + "srl=" + serial + "\f"
				+ "infLogin=Scores are kept for " + user + " while this stand-in runs; " + passwords.size() + " user names known.\f"
				+ "infHelp=Your best score is ranked among all " + scores.size() + " scores sent so far.\f");
	}

	private static void answer(HttpExchange exchange, int status, String body) throws java.io.IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
