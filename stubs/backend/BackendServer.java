// Backend replacement written for this project (the real server cannot be had): a small HTTP
// server on 127.0.0.1 that answers the app's acts from in-memory data loaded from seed.json.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BackendServer {
	public interface Act {
		JSONObject run(BackendServer server, JSONObject item, Map<String, String> form) throws Exception;
	}

	public final JSONObject db;
	private final HttpServer http;
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final Map<String, Act> acts = new HashMap<String, Act>();
	private static final SecureRandom random = new SecureRandom();

	private BackendServer() throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		BrowseActs.register(acts);
		AccountActs.register(acts);
		ShopActs.register(acts);
		try (InputStream in = BackendServer.class.getResourceAsStream("/backend/seed.json")) {
			String seed = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			db = new JSONObject(seed.replace("{IMG}", url() + "/img").replace("{URL}", url()));
		} catch (Exception e) {
			throw new IOException("seed.json: " + e.getMessage(), e);
		}
		http.createContext("/", this::handle);
		http.setExecutor(executor);
		http.start();
	}

	public static BackendServer start() throws IOException {
		return new BackendServer();
	}

	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
	}

	public static JSONObject reply(Object r, Object v) {
		try {
			JSONObject reply = new JSONObject();
			reply.put("R", r);
			reply.put("V", v);
			return reply;
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static JSONObject fail(String message) {
		return reply("0", message);
	}

	public static JSONArray page(JSONArray rows, JSONObject item) {
		int size = item.optInt("iPageItem", 12);
		int start = (item.optInt("iPageIndex", 1) - 1) * size;
		JSONArray page = new JSONArray();
		for (int i = start; i < rows.length() && i < start + size; i++) {
			page.put(rows.opt(i));
		}
		return page;
	}

	public static JSONObject find(JSONArray rows, String key, String value) {
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.optJSONObject(i);
			if (row.optString(key).equals(value)) {
				return row;
			}
		}
		return null;
	}

	public static String nextId(JSONArray rows, String key) {
		long max = 0;
		for (int i = 0; i < rows.length(); i++) {
			max = Math.max(max, rows.optJSONObject(i).optLong(key));
		}
		return String.valueOf(max + 1);
	}

	/** bytes random bytes as lower-case hex. */
	public static String hex(int bytes) {
		byte[] data = new byte[bytes];
		random.nextBytes(data);
		StringBuilder text = new StringBuilder();
		for (byte b : data) {
			text.append(String.format("%02x", b));
		}
		return text.toString();
	}

	public JSONObject user(JSONObject item) {
		String id = item.optString("sId");
		String token = item.optString("sToken");
		if (id.isEmpty() || token.isEmpty()) {
			return null;
		}
		JSONObject user = find(db.optJSONArray("users"), "sId", id);
		return user != null && user.optString("sToken").equals(token) ? user : null;
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
			System.out.println("backend: " + exchange.getRequestMethod() + " " + path + " " + query);
			byte[] body;
			String type;
			if (path.startsWith("/img/")) {
				body = AccountActs.image(path);
				type = "image/jpeg";
				if (body == null) {
					body = placeholder(path);
					type = "image/png";
				}
			} else if (path.equals("/index.php") && "oss".equals(query.get("app"))) {
				Map<String, String> form = new HashMap<String, String>();
				if (exchange.getRequestMethod().equals("POST")) {
					form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				}
				body = answer(query.get("act"), query.get("sItem"), form).getBytes(StandardCharsets.UTF_8);
				type = "application/json; charset=utf-8";
			} else if (path.equals("/index.php") && "phone".equals(query.get("app"))) {
				String page;
				synchronized (this) {
					page = BrowseActs.page(this, query);
				}
				body = page.getBytes(StandardCharsets.UTF_8);
				type = "text/html; charset=utf-8";
			} else {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		} catch (Exception e) {
			e.printStackTrace();
			exchange.sendResponseHeaders(500, -1);
		} finally {
			exchange.close();
		}
	}

	private String answer(String name, String sItem, Map<String, String> form) {
		JSONObject item;
		try {
			item = new JSONObject(sItem);
		} catch (Exception e) {
			return fail("参数错误").toString();
		}
		Act act = acts.get(name);
		if (act == null) {
			return fail("未知接口").toString();
		}
		synchronized (this) {
			try {
				return act.run(this, item, form).toString();
			} catch (Exception e) {
				e.printStackTrace();
				return fail(e.getMessage() != null ? e.getMessage() : e.toString()).toString();
			}
		}
	}

	private static Map<String, String> parse(String text) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		if (text == null || text.isEmpty()) {
			return map;
		}
		for (String pair : text.split("&")) {
			int equals = pair.indexOf('=');
			String key = equals < 0 ? pair : pair.substring(0, equals);
			String value = equals < 0 ? "" : pair.substring(equals + 1);
			map.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
		return map;
	}

	private static byte[] placeholder(String name) throws IOException {
		int hash = name.hashCode();
		int rgb = java.awt.Color.HSBtoRGB((hash & 0xff) / 255f, 0.35f, 0.9f);
		BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
