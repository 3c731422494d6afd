/*
 * Stands in for one site's server (https://<site domain>): the site API v3 (/api/v3/...), the OAuth authorization
 * page (/<lang>/authorization) and the place and entry pages, answering from the site's file in
 * stubs/server/data/sites; contents, bookmarks and devices the app posts are added to it in memory.
 */
package com.torrira.ucdroid.standin;

import com.torrira.ucdroid.standin.StandInServer.Fail;
import com.torrira.ucdroid.standin.StandInServer.Req;
import com.torrira.ucdroid.standin.StandInServer.Res;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.torrira.ucdroid.standin.StandInServer.date;
import static com.torrira.ucdroid.standin.StandInServer.esc;
import static com.torrira.ucdroid.standin.StandInServer.find;
import static com.torrira.ucdroid.standin.StandInServer.list;
import static com.torrira.ucdroid.standin.StandInServer.meters;
import static com.torrira.ucdroid.standin.StandInServer.now;
import static com.torrira.ucdroid.standin.StandInServer.split;

/**
 * Routes each request path to a handler: /api/v3/... goes to the JSON API, /<lang>/authorization
 * to the token redirect, /<lang>/place/<ucode> and /<lang>/<kind>/entry/<ucode> to small HTML
 * pages, and any other path gives null. Every handler reads the site's JSON data object and shares
 * it as state. Posted contents, bookmarks and devices are added to that object in memory. Spot
 * counts are recomputed from it on each call, so later answers reflect those changes. One serial
 * counter numbers both new device ids and new content ucodes. The caller comes from the server's
 * token check, and user records come from its tag service data.
 */
final class SiteApi {
	private static final List<String> LISTS = Arrays.asList("content_classes", "categories", "attributes",
			"notification_labels", "menus", "maps");

	private final StandInServer server;
	private final JSONObject data;
	private final String domain, lang;
	private int serial;

	SiteApi(StandInServer server, JSONObject service, JSONObject data) throws JSONException {
		this.server = server;
		this.data = data;
		this.domain = service.getString("domain");
		this.lang = service.getJSONArray("i18nInfo").getJSONObject(0).getString("lang");
	}

	Res handle(Req r) throws Exception {
		String[] p = r.path.substring(1).split("/");
		if (r.path.startsWith("/api/v3/")) {
			return api(r, Arrays.copyOfRange(p, 2, p.length));
		} else if (p.length == 2 && p[1].equals("authorization")) {
			return authorize(r);
		} else if (p.length == 3 && p[1].equals("place")) {
			return placePage(p[0], p[2]);
		} else if (p.length == 4 && p[2].equals("entry")) {
			return entryPage(p[0], p[3]);
		}
		return null;
	}

	private Res api(Req r, String[] s) throws Exception {
		String what = s.length > 0 ? s[0] : "", m = r.method;
		int n = s.length;
		if (n == 1 && m.equals("GET") && LISTS.contains(what)) {
			JSONArray all = data.getJSONArray(what), out = new JSONArray();
			for (JSONObject o : list(all)) {
				if (!what.equals("menus") || r.q("platform") == null || r.q("platform").equals(o.optString("platform"))) {
					out.put(o);
				}
			}
			return ok(what, out);
		}
		if (what.equals("headlines") && n == 1) {
			return ok("contents", contents(r, c -> find(data.optJSONArray("content_classes"), "id", kind(c)) != null
					&& find(data.optJSONArray("content_classes"), "id", kind(c)).optBoolean("headline")));
		} else if (what.equals("contents") && n == 1) {
			return m.equals("POST") ? ok("content", save(r, null)) : ok("contents", contents(r, null));
		} else if (what.equals("contents") && n == 2) {
			if (m.equals("PUT")) {
				return ok("content", save(r, s[1]));
			}
			JSONObject c = find(data.getJSONArray("contents"), "ucode", s[1]);
			if (c == null || !visible(c, server.user(r, domain, false))) {
				throw new Fail(404, "content not found");
			}
			return ok("content", content(c));
		} else if (what.equals("spots") && n == 1) {
			return ok("spots", spots(r));
		} else if (what.equals("spots") && n == 2) {
			JSONObject spot = spot(s[1]);
			if (spot == null) {
				throw new Fail(404, "spot not found");
			}
			return ok("spot", spot);
		} else if (what.equals("spots") && n == 3 && s[2].equals("contents")) {
			return ok("contents", contents(r, c -> refers(c, s[1])));
		} else if (what.equals("users") && n >= 2) {
			return users(r, s);
		} else if (what.equals("devices")) {
			return devices(r, s);
		}
		throw new Fail(404, "not found");
	}

	private Res users(Req r, String[] s) throws Exception {
		if (s.length == 3 && s[2].equals("contents")) {
			return ok("contents", contents(r, c -> c.optString("author").equalsIgnoreCase(s[1])));
		}
		String me = server.user(r, domain, true);
		JSONObject user = find(server.tagService.getJSONArray("users"), "ucode", me);
		if (s.length == 2 && s[1].equals("self")) {
			return ok("user", user);
		} else if (s.length == 3 && s[1].equals("self") && s[2].equals("labels")) {
			JSONArray labels = new JSONArray();
			for (String name : StandInServer.strings(user.optJSONArray("labels"))) {
				labels.put(new JSONObject().put("name", name));
			}
			return ok("labels", labels);
		} else if (s.length < 3 || !s[2].equals("bookmarks")) {
			throw new Fail(404, "not found");
		} else if (!s[1].equalsIgnoreCase(me) && !s[1].equals("self")) {
			throw new Fail(403, "forbidden");
		}
		JSONArray marks = data.getJSONArray("bookmarks");
		if (s.length == 3 && r.method.equals("GET")) {
			List<JSONObject> mine = new ArrayList<>();
			for (JSONObject b : list(marks)) {
				if (b.optString("user").equalsIgnoreCase(me)) {
					mine.add(bookmark(b));
				}
			}
			mine.sort((a, b) -> Long.compare(date(b.optString("created_at"), 0), date(a.optString("created_at"), 0)));
			return ok("bookmarks", StandInServer.page(new JSONArray(mine), r));
		} else if (s.length == 3 && r.method.equals("POST")) {
			JSONObject in = r.json().optJSONObject("bookmark");
			String kind = in == null ? "" : in.has("spot") ? "spot" : "content";
			String ucode = in == null || in.optJSONObject(kind) == null ? "" : in.getJSONObject(kind).optString("ucode");
			if (find(data.getJSONArray(kind + "s"), "ucode", ucode) == null) {
				throw new Fail(404, kind + " not found");
			}
			int id = 0;
			for (JSONObject b : list(marks)) {
				if (b.optString("user").equalsIgnoreCase(me) && b.optString(kind).equalsIgnoreCase(ucode)) {
					return ok("bookmark", bookmark(b));
				}
				id = Math.max(id, b.getInt("id"));
			}
			JSONObject b = new JSONObject().put("id", id + 1).put("user", me).put(kind, ucode.toLowerCase())
					.put("created_at", now());
			marks.put(b);
			return ok("bookmark", bookmark(b));
		} else if (s.length == 4 && r.method.equals("DELETE")) {
			for (int i = 0; i < marks.length(); i++) {
				JSONObject b = marks.getJSONObject(i);
				if (b.optString("user").equalsIgnoreCase(me) && String.valueOf(b.getInt("id")).equals(s[3])) {
					marks.remove(i);
					return ok("bookmark", new JSONObject().put("id", b.getInt("id")));
				}
			}
			throw new Fail(404, "bookmark not found");
		}
		throw new Fail(405, "method not allowed");
	}

	private JSONObject bookmark(JSONObject b) throws JSONException {
		JSONObject out = new JSONObject().put("id", b.getInt("id")).put("created_at", b.getString("created_at"));
		return b.has("spot") ? out.put("spot", spot(b.getString("spot")))
				: out.put("content", content(find(data.getJSONArray("contents"), "ucode", b.getString("content"))));
	}

	JSONArray devices() throws JSONException {
		return data.getJSONArray("devices");
	}

	/** Devices for push messages: POST adds one under a new id, PUT changes it, DELETE removes it. */
	private Res devices(Req r, String[] s) throws Exception {
		server.user(r, domain, false);
		JSONArray all = data.getJSONArray("devices");
		if (s.length == 1 && r.method.equals("POST")) {
			JSONObject dev = r.json().optJSONObject("device");
			if (dev == null) {
				throw new Fail(400, "device required");
			}
			all.put(dev.put("id", "device-" + ++serial));
			return ok("device", dev);
		}
		for (int i = 0; s.length == 2 && i < all.length(); i++) {
			JSONObject dev = all.getJSONObject(i);
			if (dev.getString("id").equals(s[1]) && r.method.equals("PUT")) {
				JSONObject in = r.json().optJSONObject("device");
				for (String k : new String[] {"type", "device", "user", "lang"}) {
					dev.put(k, in == null ? dev.opt(k) : in.opt(k));
				}
				return ok("device", dev);
			} else if (dev.getString("id").equals(s[1]) && r.method.equals("DELETE")) {
				all.remove(i);
				return ok("device", dev);
			}
		}
		throw new Fail(404, "device not found");
	}

	/**
	 * A content list: class and status (comma-separated; private ones only for their author), updated_since and
	 * updated_until, newest created first, offset and limit.
	 */
	private JSONArray contents(Req r, Predicate<JSONObject> filter) throws Exception {
		String me = server.user(r, domain, false);
		List<String> classes = split(r.q("class")), status = split(r.q("status") == null ? "public" : r.q("status"));
		long since = date(r.q("updated_since"), Long.MIN_VALUE), until = date(r.q("updated_until"), Long.MAX_VALUE);
		List<JSONObject> hits = new ArrayList<>();
		for (JSONObject c : list(data.getJSONArray("contents"))) {
			long updated = date(c.optString("updated_at"), 0);
			if ((filter == null || filter.test(c)) && (classes == null || classes.contains(kind(c)))
					&& status.contains(c.optString("status")) && visible(c, me) && updated > since && updated <= until) {
				hits.add(c);
			}
		}
		hits.sort((a, b) -> Long.compare(date(b.optString("created_at"), 0), date(a.optString("created_at"), 0)));
		JSONArray out = new JSONArray();
		for (JSONObject c : hits) {
			out.put(content(c));
		}
		return StandInServer.page(out, r);
	}

	private static boolean visible(JSONObject c, String me) {
		return !c.optString("status").equals("private") || c.optString("author").equalsIgnoreCase(me);
	}

	private static String kind(JSONObject c) {
		JSONObject cls = c.optJSONObject("class");
		return cls == null ? "" : cls.optString("id");
	}

	private static boolean refers(JSONObject c, String spot) {
		return c.optString("spot").equalsIgnoreCase(spot)
				|| StandInServer.strings(c.optJSONArray("references")).contains(spot.toLowerCase());
	}

	/** A content as the app reads it: its spot and references as spot objects, its author with the nickname. */
	private JSONObject content(JSONObject c) throws JSONException {
		JSONObject o = new JSONObject(c.toString());
		if (c.has("spot")) {
			o.put("spot", spot(c.getString("spot")));
		}
		if (c.has("references")) {
			JSONArray refs = new JSONArray();
			for (String u : StandInServer.strings(c.getJSONArray("references"))) {
				refs.put(spot(u));
			}
			o.put("references", refs);
		}
		if (c.has("author")) {
			JSONObject user = find(server.tagService.getJSONArray("users"), "ucode", c.getString("author"));
			o.put("author", new JSONObject().put("ucode", c.getString("author"))
					.put("nickname", user == null ? null : user.optString("nickname")));
		}
		return o;
	}

	/** A spot with its page URL, its public content counts per class and its bookmark count. */
	private JSONObject spot(String ucode) throws JSONException {
		JSONObject s = find(data.getJSONArray("spots"), "ucode", ucode);
		if (s == null) {
			return null;
		}
		JSONObject o = new JSONObject(s.toString()), counts = new JSONObject().put("Page", 0);
		for (JSONObject c : list(data.getJSONArray("contents"))) {
			if (c.optString("status").equals("public") && refers(c, s.getString("ucode"))) {
				counts.put(kind(c), counts.optInt(kind(c)) + 1);
			}
		}
		int marks = 0;
		for (JSONObject b : list(data.getJSONArray("bookmarks"))) {
			marks += b.optString("spot").equalsIgnoreCase(ucode) ? 1 : 0;
		}
		if (!o.has("url")) {
			o.put("url", "https://" + domain + "/" + lang + "/place/" + s.getString("ucode"));
		}
		return o.put("num_contents", counts).put("num_bookmarks", marks);
	}

	/**
	 * Spot search: keyword (name or description), category (any, with its sub-categories), attribute (all),
	 * width/height in meters around x (longitude), y (latitude), sort=distance from x/y, offset and limit.
	 */
	private JSONArray spots(Req r) throws Exception {
		String keyword = r.q("keyword") == null ? null : r.q("keyword").toLowerCase();
		Set<Integer> wanted = new HashSet<>(), cats = new HashSet<>(), attrs = new HashSet<>();
		for (String c : r.qs("category")) {
			wanted.add(Integer.valueOf(c));
		}
		for (String a : r.qs("attribute")) {
			attrs.add(Integer.valueOf(a));
		}
		cats.addAll(wanted);
		descend(data.getJSONArray("categories"), wanted, false, cats);
		double x = r.qd("x"), y = r.qd("y"), w = r.qd("width"), h = r.qd("height");
		List<JSONObject> hits = new ArrayList<>();
		for (JSONObject s : list(data.getJSONArray("spots"))) {
			double[] p = point(s);
			Set<Integer> own = ints(s.optJSONArray("categories")), has = ints(s.optJSONArray("attributes"));
			own.retainAll(cats);
			if (s.optString("status").equals("public")
					&& (keyword == null || (s.optString("name") + " " + s.optString("description")).toLowerCase().contains(keyword))
					&& (wanted.isEmpty() || !own.isEmpty()) && has.containsAll(attrs)
					&& !(w > 0 && meters(y, x, y, p[0]) > w / 2) && !(h > 0 && meters(y, x, p[1], x) > h / 2)) {
				hits.add(s);
			}
		}
		if ("distance".equals(r.q("sort")) && !Double.isNaN(x + y)) {
			hits.sort((a, b) -> Double.compare(meters(y, x, point(a)[1], point(a)[0]), meters(y, x, point(b)[1], point(b)[0])));
		}
		JSONArray out = new JSONArray();
		for (JSONObject s : hits) {
			out.put(spot(s.getString("ucode")));
		}
		return StandInServer.page(out, r);
	}

	private static void descend(JSONArray nodes, Set<Integer> wanted, boolean in, Set<Integer> out) {
		for (JSONObject n : list(nodes)) {
			boolean hit = in || wanted.contains(n.optInt("id"));
			if (hit) {
				out.add(n.optInt("id"));
			}
			descend(n.optJSONArray("children"), wanted, hit, out);
		}
	}

	private static Set<Integer> ints(JSONArray a) {
		Set<Integer> out = new HashSet<>();
		for (int i = 0; a != null && i < a.length(); i++) {
			out.add(a.optInt(i));
		}
		return out;
	}

	/** {longitude, latitude} of the spot's area point. */
	private static double[] point(JSONObject s) {
		JSONObject area = s.optJSONObject("area");
		Matcher m = Pattern.compile("POINT\\s*\\((\\S+)\\s+(\\S+)\\)").matcher(area == null ? "" : area.optString("point"));
		return m.find() ? new double[] {Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2))} : new double[] {0, 0};
	}

	/**
	 * POST contents / PUT contents/<ucode> (author only): the multipart "json" part {"content": {...}}; its "image"
	 * names the part holding the picture, which is then served from /images/posted/<ucode>.jpg.
	 */
	private JSONObject save(Req r, String ucode) throws Exception {
		String me = server.user(r, domain, true);
		JSONObject in = r.json().optJSONObject("content");
		JSONObject c = ucode == null ? new JSONObject() : find(data.getJSONArray("contents"), "ucode", ucode);
		if (in == null) {
			throw new Fail(400, "content required");
		} else if (c == null) {
			throw new Fail(404, "content not found");
		} else if (ucode != null && !c.optString("author").equalsIgnoreCase(me)) {
			throw new Fail(403, "forbidden");
		}
		String spot = in.optJSONObject("spot") == null ? null : in.getJSONObject("spot").optString("ucode");
		if (spot != null && find(data.getJSONArray("spots"), "ucode", spot) == null) {
			throw new Fail(400, "unknown spot");
		}
		if (ucode == null) {
			if (find(data.getJSONArray("content_classes"), "id", kind(in)) == null) {
				throw new Fail(400, "unknown class");
			}
			c.put("ucode", String.format("00001c000000000000020000ff%06x", ++serial)).put("class", in.get("class"))
					.put("author", me).put("status", "public").put("created_at", now());
			data.getJSONArray("contents").put(c);
		}
		for (String k : new String[] {"title", "description", "rate", "lang", "status"}) {
			if (in.has(k)) {
				c.put(k, in.get(k));
			}
		}
		byte[] image = r.parts().get(in.optString("image"));
		if (image != null) {
			String path = "/images/posted/" + c.getString("ucode") + ".jpg";
			server.uploads.put(domain + path, image);
			c.put("image", "https://" + domain + path).put("thumbnail", "https://" + domain + path);
		}
		return content(c.put("spot", spot != null ? spot.toLowerCase() : c.opt("spot")).put("updated_at", now()));
	}

	/**
	 * OAuth 2.0 implicit grant for the registered client and redirect URI. The stand-in holds one account and no
	 * sign-in form: the page signs that user in at once and redirects to redirect_uri#access_token=...&state=...
	 */
	private Res authorize(Req r) throws Exception {
		String back = r.q("redirect_uri");
		JSONObject client = find(server.tagService.getJSONArray("clients"), "id", r.q("client_id"));
		if (client == null || !client.optString("redirect_uri").equals(back)) {
			throw new Fail(400, "unknown client_id or redirect_uri");
		}
		String state = r.q("state") == null ? "" : "&state=" + URLEncoder.encode(r.q("state"), "UTF-8");
		if (!"token".equals(r.q("response_type"))) {
			return Res.redirect(back + "#error=unsupported_response_type" + state);
		}
		String user = server.tagService.getJSONArray("users").getJSONObject(0).getString("ucode");
		return Res.redirect(back + "#access_token=" + server.issueToken(user, domain) + "&token_type=bearer&expires_in="
				+ server.tagService.optLong("tokenSeconds", 86400) + state);
	}

	private Res placePage(String lang, String ucode) throws Exception {
		JSONObject s = spot(ucode);
		if (s == null) {
			throw new Fail(404, "spot not found");
		}
		StringBuilder b = new StringBuilder("<p>" + esc(s.optString("description")) + "</p><ul>");
		for (JSONObject c : list(data.getJSONArray("contents"))) {
			if (c.optString("status").equals("public") && refers(c, ucode)) {
				b.append(link(lang, kind(c), c.getString("ucode"), c.optString("title")));
			}
		}
		return StandInServer.page(s.optString("name"), b + "</ul>");
	}

	private Res entryPage(String lang, String ucode) throws Exception {
		JSONObject c = find(data.getJSONArray("contents"), "ucode", ucode);
		if (c == null || !c.optString("status").equals("public")) {
			throw new Fail(404, "content not found");
		}
		c = content(c);
		StringBuilder b = new StringBuilder("<p>" + esc(c.optString("description")) + "</p><ul>");
		for (JSONObject s : c.has("spot") ? Arrays.asList(c.getJSONObject("spot")) : list(c.optJSONArray("references"))) {
			b.append(link(lang, "place", s.getString("ucode"), s.optString("name")));
		}
		return StandInServer.page(c.optString("title"), b + "</ul>");
	}

	/** A list item linking to /<lang>/place/<ucode> or /<lang>/<kind as review, spot_news, ...>/entry/<ucode>. */
	private String link(String lang, String kind, String ucode, String text) {
		String path = kind.equals("place") ? "place" : kind.replaceAll("([a-z])([A-Z])", "$1_$2").toLowerCase() + "/entry";
		return "<li><a href=\"https://" + domain + "/" + lang + "/" + path + "/" + ucode + "\">" + esc(text) + "</a></li>";
	}

	private static Res ok(String key, Object value) throws JSONException {
		return Res.json(200, new JSONObject().put(key, value));
	}
}
