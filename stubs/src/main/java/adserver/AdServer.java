package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the SDK's ad server, which is an ad service and can't be had here. It listens on
 * this machine only. The SDK keeps its ad address; runs point it here with the JVM's standard
 * http.proxyHost=127.0.0.1 and http.proxyPort=PORT.
 *
 * /getmu answers from the request itself: an app key it knows gets an ad of the asked i_type
 * (inte, pre or feed), any other key the no-fill answer {"result":"FAIL"}. The ad's media file and
 * tracking URLs point back here: it serves the media file, and prints and keeps every tracking hit.
 *
 * Run alone: AdServer [port] [appKey | appKey:interactive ...]
 */
public class AdServer implements HttpHandler {

	static final String[] EVENTS = { "clickTracking", "impression", "start", "firstQuartile",
			"midPoint", "thirdQuartile", "complete" };

	private final HttpServer server;
	/** App key to whether its interstitials are interactive. */
	private final Map<String, Boolean> apps = new HashMap<String, Boolean>();
	private final List<String> hits = new CopyOnWriteArrayList<String>();

	public AdServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
	}

	public synchronized AdServer addApp(String appKey, boolean interactive) {
		apps.put(appKey, interactive);
		return this;
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/**
	 * Every tracking hit so far, as path and query: /track/start?aid=KEY&i_type=pre
	 */
	public List<String> getHits() {
		return new ArrayList<String>(hits);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getRawPath();
		String query = exchange.getRequestURI().getRawQuery();
		Map<String, String> params = parse(query);
		try {
			if (path.equals("/getmu")) {
				System.out.println("ad request: aid=" + params.get("aid") + " i_type=" + params.get("i_type"));
				reply(exchange, 200, "application/json", answer(params).getBytes("UTF-8"));
			} else if (path.startsWith("/media/")) {
				reply(exchange, 200, "video/mp4", media(path));
			} else if (path.startsWith("/track/")) {
				String hit = path + (query == null ? "" : "?" + query);
				hits.add(hit);
				System.out.println("tracking hit: " + hit);
				reply(exchange, 200, "text/plain", new byte[0]);
			} else if (path.equals("/landing")) {
				reply(exchange, 200, "text/html", ("<html><body>Ad landing page of " + params.get("aid")
						+ "</body></html>").getBytes("UTF-8"));
			} else {
				reply(exchange, 404, "text/plain", new byte[0]);
			}
		} finally {
			exchange.close();
		}
	}

	/**
	 * The ad as ParseUtils reads it.
	 */
	synchronized String answer(Map<String, String> params) {
		String key = params.get("aid");
		String type = params.get("i_type");
		if (key == null || type == null || !apps.containsKey(key)) {
			return "{\"result\":\"FAIL\"}";
		}
		String base = "http://127.0.0.1:" + getPort();
		String ids = "aid=" + key + "&i_type=" + type;
		StringBuilder json = new StringBuilder("{\"result\":\"OK\",\"delay\":5");
		json.append(",\"mediaFiles\":[\"").append(base).append("/media/").append(type).append(".mp4\"]");
		json.append(",\"clickThrough\":[\"").append(base).append("/landing?").append(ids).append("\"]");
		for (String event : EVENTS) {
			json.append(",\"").append(event).append("\":[\"").append(base).append("/track/")
					.append(event).append('?').append(ids).append("\"]");
		}
		boolean interactive = type.equals("inte") && apps.get(key);
		json.append(",\"interactive\":").append(interactive);
		if (interactive) {
			json.append(",\"elements\":[");
			String[] titles = { "Visit", "Install" };
			for (int i = 0; i < titles.length; i++) {
				json.append(i == 0 ? "" : ",").append("{\"title\":\"").append(titles[i])
						.append("\",\"link\":\"").append(base).append("/landing?").append(ids)
						.append("&element=").append(i).append("\",\"tracking\":[\"").append(base)
						.append("/track/actionClick?").append(ids).append("&element=").append(i)
						.append("\"]}");
			}
			json.append(']');
		}
		return json.append('}').toString();
	}

	/**
	 * Robolectric plays no media, so the file only has to arrive whole: 16 KiB that name it.
	 */
	static byte[] media(String path) throws IOException {
		byte[] name = path.getBytes("UTF-8");
		byte[] data = new byte[16 * 1024];
		for (int i = 0; i < data.length; i++) {
			data[i] = name[i % name.length];
		}
		return data;
	}

	private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	static Map<String, String> parse(String query) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0) {
					params.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
							URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
				}
			}
		}
		return params;
	}

	public static void main(String[] args) throws IOException {
		AdServer server = new AdServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		for (int i = 1; i < args.length; i++) {
			String[] app = args[i].split(":");
			server.addApp(app[0], app.length > 1 && app[1].equals("interactive"));
		}
		server.start();
		System.out.println("ad server stand-in on 127.0.0.1:" + server.getPort()
				+ "; point the SDK here with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + server.getPort());
	}
}
