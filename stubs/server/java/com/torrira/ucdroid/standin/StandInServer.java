/*
 * Stands in for the app's servers, which cannot be reached here: the tag service (base.tagservice.example), the data
 * server (data.tagservice.example), each site's API and pages (<site>.tagservice.example, see SiteApi), the ucode
 * gateway (rs.vendor.example), the congestion server (api.congestion.example), the stamp server (stamps.example) and
 * the page hosts (guide.example). One HTTPS server on 127.0.0.1:443 tells the hosts apart by the Host header and
 * answers from the sample in stubs/server/data; what the app posts is kept in memory until the server stops.
 * The test JVM maps the host names to 127.0.0.1 (-Djdk.net.hosts.file=stubs/server/hosts) and trusts the build's
 * certificate (-Djavax.net.ssl.trustStore=target/standin-trust.p12).
 */
package com.torrira.ucdroid.standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class StandInServer implements HttpHandler {
	private static StandInServer running;

	final JSONObject tagService;
	private final File data;
	private final JSONObject gateway, congestion;
	private final Map<String, SiteApi> sites = new HashMap<>();
	/** token -> {user ucode, site domain, expiry millis} */
	private final Map<String, Object[]> tokens = new HashMap<>();
	/** "host/path" -> bytes posted by the app (review images) */
	final Map<String, byte[]> uploads = new HashMap<>();
	private final List<JSONObject> reports = new ArrayList<>();
	private final Map<String, JSONArray> stamps = new HashMap<>();
	private final SecureRandom random = new SecureRandom();
	private HttpsServer server;

	/** Starts a fresh server with the settings of the test JVM (standin.data, standin.keystore, standin.port). */
	public static StandInServer start() throws Exception {
		return start(new File(System.getProperty("standin.data", "stubs/server/data")),
				new File(System.getProperty("standin.keystore", "target/standin-server.p12")),
				System.getProperty("standin.password", "standin"), Integer.getInteger("standin.port", 443));
	}

	/** Stops a running one first, so every start begins from the sample data. */
	public static synchronized StandInServer start(File data, File keystore, String password, int port)
			throws Exception {
		stop();
		StandInServer s = new StandInServer(data);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			ks.load(in, password.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(ks, password.toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		s.server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.server.setHttpsConfigurator(new HttpsConfigurator(tls));
		s.server.createContext("/", s);
		// each exchange (TLS handshake, request, answer) on a thread of its own: a slow client holds no other
		s.server.setExecutor(Executors.newCachedThreadPool());
		s.server.start();
		return running = s;
	}

	public static synchronized void stop() {
		if (running != null) {
			running.server.stop(0);
			((ExecutorService) running.server.getExecutor()).shutdown();
			running = null;
		}
	}

	/** Standalone: java -cp <test classes>:<android-all jar> ...StandInServer (org.json comes from android-all). */
	public static void main(String[] args) throws Exception {
		start();
		System.out.println("stand-in servers on https://127.0.0.1:" + Integer.getInteger("standin.port", 443));
	}

	/** What the step and location reporters uploaded, oldest first, each with its "kind" (steps or location). */
	public synchronized List<JSONObject> getReports() {
		return new ArrayList<>(reports);
	}

	/** The devices registered for push messages on a site's API, by the site's domain. */
	public synchronized JSONArray getDevices(String domain) throws JSONException {
		return new JSONArray(sites.get(domain).devices().toString());
	}

	private StandInServer(File data) throws Exception {
		this.data = data;
		tagService = read(new File(data, "tagservice.json"));
		gateway = read(new File(data, "gateway.json"));
		congestion = read(new File(data, "congestion.json"));
		JSONArray services = tagService.getJSONArray("services");
		for (int i = 0; i < services.length(); i++) {
			JSONObject v = services.getJSONObject(i).getJSONArray("properties").getJSONObject(0).getJSONObject("value");
			File f = new File(data, "sites/" + v.optString("siteLabel") + ".json");
			if (f.isFile()) {
				sites.put(v.getString("domain"), new SiteApi(this, v, read(f)));
			}
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Res res;
		boolean head = ex.getRequestMethod().equals("HEAD");
		try {
			Req r = new Req(ex);
			synchronized (this) { // the sample data and what was posted; not the network
				res = route(r);
			}
		} catch (Fail f) {
			res = Res.json(f.code, error(f.getMessage()));
		} catch (Exception e) {
			res = Res.json(500, error(String.valueOf(e)));
		}
		Headers h = ex.getResponseHeaders();
		for (Map.Entry<String, String> e : res.headers.entrySet()) {
			h.add(e.getKey(), e.getValue());
		}
		if (res.type != null) {
			h.add("Content-Type", res.type);
		}
		boolean empty = head || res.body == null || res.body.length == 0;
		ex.sendResponseHeaders(res.code, empty ? -1 : res.body.length);
		if (!empty) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(res.body);
			}
		}
		ex.close();
	}

	private Res route(Req r) throws Exception {
		SiteApi site = sites.get(r.host);
		Res res = null;
		if (site != null) {
			res = site.handle(r);
		} else if (r.host.equals("base.tagservice.example")) {
			res = tagService(r);
		} else if (r.host.equals("rs.vendor.example")) {
			res = gateway(r);
		} else if (r.host.equals("api.congestion.example") && r.path.equals("/v1.0/omotenashi/congestions")) {
			res = congestion(r);
		} else if (r.host.equals("stamps.example") && r.path.equals("/cgi-bin/stamps.cgi")) {
			res = stamp(r);
		} else if (r.host.equals("data.tagservice.example") && r.path.matches("/fit/(steps|location)")) {
			res = report(r);
		}
		return res != null ? res : file(r);
	}

	/** Tag service API v1: the site list and the tags. */
	private Res tagService(Req r) throws Exception {
		String key = r.q("apikey");
		if (key != null && !strings(tagService.getJSONArray("apikeys")).contains(key)) {
			throw new Fail(403, "invalid apikey");
		}
		if (r.path.equals("/api/v1/services")) {
			if (key == null) {
				throw new Fail(403, "apikey required");
			}
			List<String> ifs = split(r.q("interfaces")), status = split(r.q("status"));
			JSONArray out = new JSONArray();
			for (JSONObject s : list(tagService.getJSONArray("services"))) {
				if ((ifs == null || !Collections.disjoint(ifs, strings(s.optJSONArray("interfaces"))))
						&& (status == null || status.contains("All") || status.contains(s.optString("status")))) {
					out.put(withProperties(s, r.q("properties")));
				}
			}
			return Res.json(200, new JSONObject().put("services", page(out, r)));
		}
		Matcher m = Pattern.compile("/api/v1/tags/(?:ucode:)?(\\p{XDigit}{32})").matcher(r.path);
		if (!m.matches()) {
			return null;
		}
		JSONObject tag = find(tagService.getJSONArray("tags"), "ucode", m.group(1));
		if (tag == null) {
			throw new Fail(404, "tag not found");
		}
		return Res.json(200, new JSONObject().put("tag", withProperties(tag, r.q("properties"))));
	}

	/** A copy holding only the properties named in the comma-separated list (all when there is none). */
	private static JSONObject withProperties(JSONObject o, String names) throws JSONException {
		JSONObject copy = new JSONObject(o.toString());
		JSONArray kept = new JSONArray();
		for (JSONObject p : list(o.optJSONArray("properties"))) {
			if (names == null || split(names).contains(p.optString("name"))) {
				kept.put(p);
			}
		}
		return copy.put("properties", kept);
	}

	/**
	 * ucode gateway: X-UIDC-GWSTATUS 0x00 for a well-formed ucode (with X-UIDC-DATA when one is registered), 0x01
	 * for a malformed one, 0x02 when a given signature (HMAC-SHA256 of the upper-case ucode with the ucode's key)
	 * does not match. Also answers resolver URLs ending in ucode/<hex> or u64/<base64url>.
	 */
	private Res gateway(Req r) throws Exception {
		String code = r.q("X-UIDC-UCODE");
		Matcher m = Pattern.compile(".*/(ucode|u64)/([^/]+)").matcher(r.path);
		if (m.matches()) {
			try {
				code = m.group(1).equals("ucode") ? m.group(2) : hex(Base64.getUrlDecoder().decode(m.group(2)));
			} catch (IllegalArgumentException e) {
				code = null;
			}
		} else if (!r.path.equals("/cgi-bin/gw")) {
			return null;
		}
		code = code == null ? "" : code.replaceFirst("^ucode:", "").toUpperCase(Locale.ROOT);
		Res res = new Res(200, "text/plain", null);
		JSONObject e = find(gateway.getJSONArray("ucodes"), "ucode", code);
		String sig = r.q("X-UIDC-SIGNATURE");
		String status = !code.matches("\\p{XDigit}{32}") ? "0x01"
				: sig != null && (e == null || !sig.equalsIgnoreCase(sign(e, r.q("X-UIDC-ALGORITHM"), code))) ? "0x02"
				: "0x00";
		if (status.equals("0x00") && e != null && e.has("data")) {
			res.headers.put("X-UIDC-DATA", e.getString("data"));
		}
		res.headers.put("X-UIDC-GWSTATUS", status);
		return res;
	}

	private static String sign(JSONObject entry, String algorithm, String code) throws Exception {
		String key = entry.optString("key");
		if (key.isEmpty() || !(algorithm == null || algorithm.equalsIgnoreCase("HMAC-SHA256"))) {
			return null;
		}
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key.getBytes(UTF_8), "HmacSHA256"));
		return hex(mac.doFinal(code.getBytes(UTF_8)));
	}

	/** Congestion server: the Wi-Fi nodes within the radius (meters) of the posted position. */
	private Res congestion(Req r) throws Exception {
		if (!("Bearer " + congestion.optString("token")).equals(r.headers.getFirst("Authorization"))) {
			throw new Fail(401, "invalid token");
		}
		JSONObject at = r.json();
		JSONArray out = new JSONArray();
		for (JSONObject n : list(congestion.getJSONArray("nodes"))) {
			if (meters(at.optDouble("latitude"), at.optDouble("longitude"), n.optDouble("latitude"),
					n.optDouble("longitude")) <= at.optDouble("radius", 1000)) {
				out.put(n);
			}
		}
		return Res.json(200, new JSONObject().put("nodes", out));
	}

	/** Stamp server: records the ucode on the user's card and answers the card. */
	private Res stamp(Req r) throws Exception {
		JSONObject s;
		try {
			s = new JSONObject(String.valueOf(r.q("json")));
		} catch (JSONException e) {
			throw new Fail(400, "invalid json");
		}
		String user = s.optString("user");
		JSONArray card = stamps.containsKey(user) ? stamps.get(user) : new JSONArray();
		if (!strings(card).contains(s.optString("ucode"))) {
			card.put(s.optString("ucode"));
		}
		stamps.put(user, card);
		return Res.json(200, new JSONObject().put("user", user).put("stamps", card));
	}

	/** Data server uploads of StepsReporter and LocationReporter. */
	private Res report(Req r) throws Exception {
		JSONObject body = r.json();
		if (!r.method.equals("POST") || !body.has("deviceId")) {
			throw new Fail(400, "POST a JSON object with deviceId");
		}
		reports.add(body.put("kind", r.path.substring(5)));
		return Res.json(200, new JSONObject().put("stored", reports.size()));
	}

	/**
	 * Files of data/www/<host>/, with an ETag (304 when If-None-Match matches). <path>.zip of a folder is that folder
	 * zipped (entries under its name), <path>.zip of a file is the file's folder zipped (entries at the root), and a
	 * missing /images/*.png is drawn as a square of one colour (the colour differs by path).
	 */
	private Res file(Req r) throws Exception {
		if (!r.method.equals("GET") && !r.method.equals("HEAD") || r.path.contains("..")) {
			throw new Fail(404, "not found");
		}
		File f = new File(data, "www/" + r.host + r.path);
		byte[] b = uploads.get(r.host + r.path);
		if (b == null && f.isDirectory() && !r.path.endsWith("/")) {
			// as web servers answer a folder's address without its trailing '/'
			return Res.redirect("https://" + r.host + r.path + "/");
		}
		if (b == null && f.isDirectory()) {
			f = new File(f, "index.html");
		}
		if (b == null && f.isFile()) {
			b = Files.readAllBytes(f.toPath());
		} else if (b == null && r.path.endsWith(".zip")) {
			b = zip(new File(data, "www/" + r.host + r.path.substring(0, r.path.length() - 4)));
		} else if (b == null && r.path.matches("/images/.*\\.png")) {
			b = image(r.path.hashCode());
		}
		if (b == null) {
			throw new Fail(404, "not found");
		}
		String tag = '"' + hex(MessageDigest.getInstance("SHA-1").digest(b)) + '"';
		Res res = tag.equals(r.headers.getFirst("If-None-Match")) ? new Res(304, null, null) : new Res(200, type(f), b);
		res.headers.put("ETag", tag);
		return res;
	}

	private static byte[] zip(File stem) throws IOException {
		File dir = stem.isFile() ? stem.getParentFile() : stem;
		if (!dir.isDirectory()) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			addTree(zip, dir, stem.isFile() ? "" : dir.getName() + "/");
		}
		return out.toByteArray();
	}

	private static void addTree(ZipOutputStream zip, File dir, String prefix) throws IOException {
		File[] files = dir.listFiles();
		Arrays.sort(files);
		for (File f : files) {
			if (f.isDirectory()) {
				addTree(zip, f, prefix + f.getName() + "/");
			} else {
				ZipEntry e = new ZipEntry(prefix + f.getName());
				e.setTime(f.lastModified());
				zip.putNextEntry(e);
				zip.write(Files.readAllBytes(f.toPath()));
				zip.closeEntry();
			}
		}
	}

	private static byte[] image(int color) throws IOException {
		BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 48 * 48; i++) {
			img.setRGB(i % 48, i / 48, color);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private static String type(File f) {
		String n = f.getName();
		return n.endsWith(".html") ? "text/html; charset=utf-8" : n.endsWith(".json") ? "application/json"
				: n.endsWith(".js") ? "application/javascript" : n.endsWith(".zip") ? "application/zip"
				: n.endsWith(".png") ? "image/png" : n.endsWith(".jpg") ? "image/jpeg" : "text/plain; charset=utf-8";
	}

	// sign-in tokens (shared by the sites' OAuth pages and APIs)

	synchronized String issueToken(String user, String domain) {
		String token = hex(bytes(20)).toLowerCase(Locale.ROOT);
		tokens.put(token, new Object[] {user, domain,
				System.currentTimeMillis() + 1000L * tagService.optLong("tokenSeconds", 86400)});
		return token;
	}

	private byte[] bytes(int n) {
		byte[] b = new byte[n];
		random.nextBytes(b);
		return b;
	}

	/** The signed-in user's ucode from "Authorization: Bearer", null without the header; 401 for a bad token. */
	String user(Req r, String domain, boolean required) throws Fail {
		String h = r.headers.getFirst("Authorization");
		if (h == null || !h.startsWith("Bearer ")) {
			if (required) {
				throw new Fail(401, "access token not found");
			}
			return null;
		}
		Object[] t = tokens.get(h.substring(7).trim());
		if (t == null || !t[1].equals(domain)) {
			throw new Fail(401, "access token not found");
		}
		if ((Long) t[2] < System.currentTimeMillis()) {
			throw new Fail(401, "token expire");
		}
		return (String) t[0];
	}

	// helpers

	static JSONObject read(File f) throws IOException, JSONException {
		return new JSONObject(new String(Files.readAllBytes(f.toPath()), UTF_8));
	}

	static JSONObject error(String message) {
		try {
			return new JSONObject().put("error", message);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	static List<JSONObject> list(JSONArray a) {
		List<JSONObject> out = new ArrayList<>();
		for (int i = 0; a != null && i < a.length(); i++) {
			out.add(a.optJSONObject(i));
		}
		return out;
	}

	static List<String> strings(JSONArray a) {
		List<String> out = new ArrayList<>();
		for (int i = 0; a != null && i < a.length(); i++) {
			out.add(a.optString(i));
		}
		return out;
	}

	/** The element whose key equals value, ignoring case (ucodes are sent in either case). */
	static JSONObject find(JSONArray a, String key, String value) {
		for (JSONObject o : list(a)) {
			if (o.optString(key).equalsIgnoreCase(value)) {
				return o;
			}
		}
		return null;
	}

	static List<String> split(String s) {
		return s == null ? null : Arrays.asList(s.split(","));
	}

	/** The offset/limit page of a result list. */
	static JSONArray page(JSONArray all, Req r) {
		JSONArray out = new JSONArray();
		int offset = Math.max(0, r.qi("offset", 0)), limit = r.qi("limit", Integer.MAX_VALUE);
		for (int i = offset; i < all.length() && i - offset < limit; i++) {
			out.put(all.opt(i));
		}
		return out;
	}

	static double meters(double lat1, double lon1, double lat2, double lon2) {
		double x = Math.toRadians(lon2 - lon1) * Math.cos(Math.toRadians((lat1 + lat2) / 2));
		double y = Math.toRadians(lat2 - lat1);
		return Math.sqrt(x * x + y * y) * 6371000;
	}

	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02X", x));
		}
		return sb.toString();
	}

	/**
	 * ISO dates as the app writes them (yyyy-MM-dd'T'HH:mm:ssZ), also with the offset's colon (+09:00) as the app
	 * sends them; def when absent or unreadable.
	 */
	static long date(String s, long def) {
		try {
			return s == null ? def : isoFormat().parse(s.replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2")).getTime();
		} catch (ParseException e) {
			return def;
		}
	}

	static String now() {
		return isoFormat().format(new Date());
	}

	private static SimpleDateFormat isoFormat() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f;
	}

	static Res page(String title, String body) {
		return new Res(200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
				+ esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>").getBytes(UTF_8));
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** One request: host without port, decoded path, query parameters (repeatable), body. */
	static final class Req {
		final String method, host, path;
		final Headers headers;
		final byte[] body;
		private final Map<String, List<String>> query = new HashMap<>();
		private Map<String, byte[]> parts;

		Req(HttpExchange ex) throws IOException {
			method = ex.getRequestMethod();
			headers = ex.getRequestHeaders();
			String h = headers.getFirst("Host");
			host = h == null ? "" : h.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
			path = ex.getRequestURI().getPath();
			String raw = ex.getRequestURI().getRawQuery();
			for (String kv : raw == null ? new String[0] : raw.split("&")) {
				int i = kv.indexOf('=');
				String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8");
				query.computeIfAbsent(k, x -> new ArrayList<>()).add(i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
			}
			body = ex.getRequestBody().readAllBytes();
		}

		String q(String k) {
			List<String> v = query.get(k);
			return v == null ? null : v.get(0);
		}

		List<String> qs(String k) {
			return query.getOrDefault(k, new ArrayList<>());
		}

		int qi(String k, int def) {
			try {
				return Integer.parseInt(q(k));
			} catch (NumberFormatException e) {
				return def;
			}
		}

		double qd(String k) {
			try {
				return Double.parseDouble(q(k));
			} catch (NullPointerException | NumberFormatException e) {
				return Double.NaN;
			}
		}

		/** The JSON body, or its "json" part when it is multipart (as the app posts). */
		JSONObject json() throws Fail {
			byte[] b = parts().containsKey("json") ? parts.get("json") : body;
			try {
				return new JSONObject(new String(b, UTF_8));
			} catch (JSONException e) {
				throw new Fail(400, "invalid json");
			}
		}

		/** The parts of a multipart/form-data body by name. */
		Map<String, byte[]> parts() {
			if (parts == null) {
				parts = new HashMap<>();
				String type = String.valueOf(headers.getFirst("Content-Type"));
				Matcher m = Pattern.compile("^multipart/.*boundary=\"?([^\";]+)").matcher(type);
				for (String p : m.find() ? new String(body, ISO_8859_1).split(Pattern.quote("--" + m.group(1))) : new String[0]) {
					int end = p.indexOf("\r\n\r\n");
					Matcher n = Pattern.compile(" name=\"([^\"]*)\"").matcher(end < 0 ? "" : p.substring(0, end));
					if (n.find() && p.endsWith("\r\n")) {
						parts.put(n.group(1), p.substring(end + 4, p.length() - 2).getBytes(ISO_8859_1));
					}
				}
			}
			return parts;
		}
	}

	static final class Res {
		final int code;
		final String type;
		final byte[] body;
		final Map<String, String> headers = new LinkedHashMap<>();

		Res(int code, String type, byte[] body) {
			this.code = code;
			this.type = type;
			this.body = body;
		}

		static Res json(int code, JSONObject json) {
			return new Res(code, "application/json; charset=utf-8", json.toString().getBytes(UTF_8));
		}

		static Res redirect(String url) {
			Res res = new Res(302, null, null);
			res.headers.put("Location", url);
			return res;
		}
	}

	/** An error answered as {"error": message} with its status code. */
	static final class Fail extends Exception {
		final int code;

		Fail(int code, String message) {
			super(message);
			this.code = code;
		}
	}
}
