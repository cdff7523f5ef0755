// Stand-in for the jokes feed and image server, which can't be had here. It serves the pictures in
// stubs/feed/jokes, each named <id>.<ext>, on 127.0.0.1 port 80; stubs/hosts points the app's host names here.
// Run by hand from the project root: java stubs/feed/FeedServer.java
package feed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class FeedServer {

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("Feed server on http://127.0.0.1:80/jokesproject/");
	}

	/** Starts the server once per JVM, though Robolectric may load this class more than once. */
	public static void start() throws IOException {
		if (System.getProperties().putIfAbsent("feed.server", "started") != null) {
			return;
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/jokesproject/", FeedServer::handle);
		server.start();
	}

	/** The jokes by id, ascending. */
	private static TreeMap<Long, File> jokes() {
		TreeMap<Long, File> jokes = new TreeMap<Long, File>();
		File[] files = new File("stubs/feed/jokes").listFiles();
		for (File file : files == null ? new File[0] : files) {
			String name = file.getName();
			if (name.matches("\\d+\\.\\w+")) {
				jokes.put(Long.parseLong(name.substring(0, name.indexOf('.'))), file);
			}
		}
		return jokes;
	}

	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> params = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			params.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return params;
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring("/jokesproject/".length());
		Map<String, String> params = query(exchange);
		TreeMap<Long, File> jokes = jokes();
		if (path.equals("feed.php")) {
			feed(exchange, params, jokes);
		} else if (path.startsWith("img/")) {
			picture(exchange, jokes, path.substring("img/".length()));
		} else if (path.equals("share.php")) {
			picture(exchange, jokes, params.get("joke"));
		} else {
			send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	/** max=N: the jokes above N; min=N: those below N; ascending ids. */
	private static void feed(HttpExchange exchange, Map<String, String> params, TreeMap<Long, File> jokes)
			throws IOException {
		long above = params.containsKey("max") ? Long.parseLong(params.get("max")) : Long.MIN_VALUE;
		long below = params.containsKey("min") ? Long.parseLong(params.get("min")) : Long.MAX_VALUE;
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		StringBuilder json = new StringBuilder("[");
		for (Map.Entry<Long, File> joke : jokes.entrySet()) {
			if (joke.getKey() > above && joke.getKey() < below) {
				json.append(json.length() > 1 ? "," : "")
						.append("{\"id\":\"").append(joke.getKey())
						.append("\",\"image\":\"").append(joke.getValue().getName())
						.append("\",\"update_on\":\"").append(format.format(new Date(joke.getValue().lastModified())))
						.append("\"}");
			}
		}
		send(exchange, 200, "application/json", json.append("]").toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void picture(HttpExchange exchange, TreeMap<Long, File> jokes, String name) throws IOException {
		for (File file : jokes.values()) {
			if (file.getName().equals(name)) {
				send(exchange, 200, URLConnection.guessContentTypeFromName(name), Files.readAllBytes(file.toPath()));
				return;
			}
		}
		send(exchange, 404, "text/plain", "No such joke".getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
