// Stand-in for the servers the app calls: its backend, the traffic tiles, the camera list, Wongnai, the culture
// articles, Twitter, Nominatim and GeoNames. One server on 127.0.0.1 (http 80, https 443) picks the service by the
// Host header and answers from its data files (stubs/server/data); the hosts file points those names here.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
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
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer implements HttpHandler {

	private static final String GROUP = "libra";
	private static final byte[] TILE_KEY = "YOUR_XOR_KEY".getBytes(StandardCharsets.US_ASCII);
	private static final int[] TRAFFIC = {0x8000C000, 0x80FFC000, 0x80E00000};

	private static HttpServer sHttp;
	private static HttpsServer sHttps;
	private static ExecutorService sPool;

	private final Map<String, String[]> mAccounts = new HashMap<String, String[]>();
	private final List<String[]> mInbox = rows("inbox.tsv");
	private final List<String[]> mTaxis = rows("taxis.tsv");
	private final Map<String, Integer> mPolls = new HashMap<String, Integer>();
	private final Map<String, String[]> mRequestTokens = new HashMap<String, String[]>();
	private int mTokens;

	private StubServer() {
		for (String[] a : rows("accounts.tsv"))
			mAccounts.put(a[0], a);
	}

	public static void main(String[] args) {
		start();
		if (sHttps == null)
			System.exit(1);
		System.out.println("stub server on 127.0.0.1:80 and 127.0.0.1:443");
	}

	/** Starts the server once; when the ports are already held (another copy of this class, or the standalone server), leaves them to it. */
	public static synchronized void start() {
		if (sHttps != null)
			return;
		try {
			HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			HttpServer http;
			try {
				http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			} catch (IOException e) {
				https.stop(0);
				throw e;
			}
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(open("server.p12"), "changeit".toCharArray());
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, "changeit".toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			StubServer handler = new StubServer();
			sPool = Executors.newCachedThreadPool();
			for (HttpServer s : new HttpServer[] {http, https}) {
				s.createContext("/", handler);
				s.setExecutor(sPool);
				s.start();
			}
			sHttp = http;
			sHttps = https;
		} catch (BindException e) {
			System.err.println("stubserver: port 80 or 443 in use, leaving it to the server already there");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static synchronized void stop() {
		if (sHttps == null)
			return;
		sHttp.stop(0);
		sHttps.stop(0);
		sPool.shutdown();
		sHttp = null;
		sHttps = null;
	}

	/**
	 * Calls of update_log, eula_acceptance and sign_out2, and ("query") the query strings sent to the app's backend,
	 * oldest first, each as "name=value&...". Kept in a system property so that every class loader's copy of this
	 * class (Robolectric has one per sandbox) sees the same calls.
	 */
	public static List<String> recorded(String endpoint) {
		String s = System.getProperty("stubserver." + endpoint);
		return s == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(s.split("\n")));
	}

	private static void record(String endpoint, Map<String, String> p) {
		StringBuilder b = new StringBuilder();
		for (Map.Entry<String, String> e : p.entrySet())
			b.append(b.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
		synchronized (System.getProperties()) {
			String old = System.getProperty("stubserver." + endpoint);
			System.setProperty("stubserver." + endpoint, old == null ? b.toString() : old + "\n" + b);
		}
	}

	@Override
	public void handle(HttpExchange x) throws IOException {
		try {
			String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
			String path = x.getRequestURI().getPath();
			Map<String, String> p = new LinkedHashMap<String, String>();
			parse(p, x.getRequestURI().getRawQuery());
			if (host.equals("app.service.example"))
				record("query", p);
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = x.getRequestBody().read(buf)) > 0;)
				body.write(buf, 0, n);
			parse(p, new String(body.toByteArray(), StandardCharsets.UTF_8));
			synchronized (this) {
				route(x, host, path, p);
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(x, 500, "text/plain", "error".getBytes(StandardCharsets.US_ASCII));
		} finally {
			x.close();
		}
	}

	private void route(HttpExchange x, String host, String path, Map<String, String> p) throws IOException {
		String page = path.substring(path.lastIndexOf('/') + 1);
		if (path.startsWith("/img/"))
			image(x, path);
		else if (host.equals("app.service.example"))
			json(x, backend(path.startsWith("/apis") ? p.get("api") : page, p));
		else if (host.equals("tiles.traffic.example") && "tiles".equals(p.get("api")))
			tile(x, p);
		else if (host.equals("app.traffic-service.example"))
			cctv(x, path);
		else if (host.equals("www.wongnai.com") && path.equals("/api/v1/restaurants"))
			json(x, wongnai(p));
		else if (host.equals("m-culture.in.th") && path.equals("/services/api/articles"))
			json(x, culture(p));
		else if (host.equals("nominatim.openstreetmap.org"))
			json(x, nominatim(page, p));
		else if (host.equals("api.geonames.org"))
			json(x, geonames(page, p));
		else if (host.equals("api.twitter.com") || host.equals("twitter.com"))
			twitter(x, path, p);
		else if (host.equals("www.dealer.example") || path.startsWith("/restaurants/") || path.startsWith("/article/"))
			send(x, 200, "text/html; charset=UTF-8", ("<html><body><h1>" + host + "</h1><p>" + path + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
		else
			json(x, null);
	}

	// ---- app.service.example: JSON arrays as TSquareAPI parses them

	private String backend(String name, Map<String, String> p) {
		String[] a = mAccounts.get(p.get("uname"));
		boolean auth = a != null && a[1].equals(p.get("pword"));
		if ("timestamp".equals(name)) {
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
			f.setTimeZone(TimeZone.getTimeZone("Asia/Bangkok"));
			return "[" + obj("timestamp", q(f.format(new Date()))) + "]";
		} else if ("find_taxi".equals(name)) {
			double[] at = point(p, "lat", "lng");
			List<String> found = new ArrayList<String>();
			for (String[] t : mTaxis) {
				double[] pos = position(t);
				if (t[5].equals("1") && km(at, pos[0], pos[1]) <= num(p.get("range")))
					found.add(obj("lat", fmt(pos[0]), "lng", fmt(pos[1])));
			}
			return arr(found);
		} else if ("update_log.php".equals(name) || "eula_acceptance.php".equals(name)) {
			record(name.replace(".php", ""), p);
			return "[" + (p.containsKey("flag") ? obj("eula_accept", q(p.get("flag"))) : obj("error", q("0"))) + "]";
		} else if ("sign_in3.php".equals(name)) {
			String error = !auth ? "1" : !a[6].equals("-") && !a[6].equals(p.get("udid")) ? "2" : "0";
			if (error.equals("0"))
				a[6] = String.valueOf(p.get("udid"));
			boolean ok = error.equals("0");
			return "[" + obj("key", q(ok ? a[3] : ""), "status", q(ok ? a[4] : "0"), "expiredate", q(ok ? a[5] : ""), "error", q(error)) + "]";
		} else if ("sign_out2.php".equals(name)) {
			record("sign_out2", p);
			if (a != null && a[6].equals(p.get("udid")))
				a[6] = "-";
			return "[" + obj("error", q(a == null ? "1" : "0")) + "]";
		} else if ("check_key.php".equals(name)) {
			return "[" + obj("key", "0") + "]";
		} else if ("register_key.php".equals(name)) {
			return "[" + obj("key", q(""), "status", q("0"), "expiredate", q(""), "error", q("1")) + "]";
		} else if ("check_duplicate.php".equals(name)) {
			boolean email = "email".equals(p.get("mode"));
			boolean taken = !email && a != null;
			for (String[] b : mAccounts.values())
				taken |= email && b[2].equalsIgnoreCase(p.get("mailadr"));
			return "[" + obj(email ? "email" : "username", taken ? "1" : "0") + "]";
		} else if ("forget.php".equals(name)) {
			boolean known = false;
			for (String[] b : mAccounts.values())
				known |= b[0].equals(p.get("w")) || b[2].equalsIgnoreCase(p.get("w"));
			return "[" + obj("error", q(known ? "0" : "1")) + "]";
		} else if ("get_ads.php".equals(name)) {
			String lang = "en";
			for (String[] r : rows("ads.tsv"))
				if (r[0].equals(p.get("l")))
					lang = r[0];
			List<String> img = new ArrayList<String>(), text = new ArrayList<String>();
			for (String[] r : rows("ads.tsv"))
				if (r[0].equals(lang) && r[1].equals("img"))
					img.add(obj("img_src", q(r[2]), "img_link", q(r[3])));
				else if (r[0].equals(lang))
					text.add(obj("text", q(r[2])));
			return "[" + obj("img", arr(img), "text", arr(text)) + "]";
		} else if ("get_catalog.php".equals(name)) {
			List<String> pages = new ArrayList<String>();
			for (String[] r : rows("catalog.tsv"))
				pages.add(obj("catalog", q(r[0])));
			return arr(pages);
		} else if ("get_user_inbox.php".equals(name)) {
			if (!auth)
				return "[" + obj("error", q("1")) + "]";
			List<String[]> mine = new ArrayList<String[]>();
			for (String[] m : mInbox)
				if (m[0].equals(a[0]))
					mine.add(m);
			mine.sort(new Comparator<String[]>() {
				public int compare(String[] m1, String[] m2) {
					return m2[1].compareTo(m1[1]);
				}
			});
			List<String> msgs = new ArrayList<String>();
			int unread = 0;
			for (String[] m : mine) {
				unread += m[2].equals("0") ? 1 : 0;
				msgs.add(obj("date", q(m[1]), "payload", q(m[3]), "read", m[2]));
			}
			return "[" + obj("unread", q(String.valueOf(unread)), "message", arr(msgs)) + "]";
		} else if ("update_read_flag.php".equals(name) || "delete_notification.php".equals(name)) {
			String[] found = null;
			for (String[] m : mInbox)
				if (auth && m[0].equals(a[0]) && m[1].equals(p.get("ntime")))
					found = m;
			if (found != null && name.startsWith("update"))
				found[2] = "1";
			else if (found != null)
				mInbox.remove(found);
			return "[" + obj("status", q(found != null ? "1" : "0")) + "]";
		} else if ("track2.php".equals(name)) {
			String[] t = taxi(p.get("taxi_id"));
			if (t == null || !t[4].equals(GROUP))
				return "[" + obj("error", q("1")) + "]";
			Integer n = mPolls.get(t[0]);
			mPolls.put(t[0], n == null ? 1 : n + 1);
			double[] pos = position(t);
			boolean near = km(point(p, "lat", "lng"), pos[0], pos[1]) <= num(p.get("distance"));
			return "[" + obj("lat", q(fmt(pos[0])), "lng", q(fmt(pos[1])), "meter", q(t[3]), "timeout", q(t[6]),
					"distance", q(near ? "1" : "0"), "online", q(t[5])) + "]";
		} else if ("search.php".equals(name)) {
			List<String> plates = new ArrayList<String>();
			for (String[] t : mTaxis)
				if (t[0].toLowerCase(Locale.ROOT).contains(String.valueOf(p.get("word")).toLowerCase(Locale.ROOT)))
					plates.add(obj("plate", q(t[0])));
			return arr(plates);
		}
		return null;
	}

	private String[] taxi(String plate) {
		for (String[] t : mTaxis)
			if (t[0].equals(plate))
				return t;
		return null;
	}

	/** The taxi drives north along a short loop: ten steps of about 22 m per track2 poll, then back to its start. */
	private double[] position(String[] t) {
		Integer n = mPolls.get(t[0]);
		return new double[] {num(t[1]) + (n == null ? 0 : n % 10) * 0.0002, num(t[2])};
	}

	// ---- tiles.traffic.example: a PNG whose traffic colour follows x, y and z, XOR-ed as TSMapTileDownloader decodes it

	private static void tile(HttpExchange x, Map<String, String> p) throws IOException {
		int level = (int) (num(p.get("x")) + 2 * num(p.get("y")) + num(p.get("z")));
		byte[] b = png(256, 256, TRAFFIC[((level % 3) + 3) % 3]);
		for (int i = 0; i < b.length; i++)
			b[i] ^= TILE_KEY[i % TILE_KEY.length];
		send(x, 200, "application/octet-stream", b);
	}

	// ---- app.traffic-service.example: camera list, thumbnails and frames

	private static void cctv(HttpExchange x, String path) throws IOException {
		if (path.equals("/tsquare-traffic-app/getCCTV.php")) {
			List<String> cams = new ArrayList<String>();
			for (String[] c : rows("cctv.tsv")) {
				String base = "https://app.traffic-service.example/cctv/" + c[0] + "/";
				StringBuilder list = new StringBuilder();
				for (int i = 1; i <= num(c[5]); i++)
					list.append(i > 1 ? "," : "").append(base).append(i).append(".png");
				// name_th goes out as plain UTF-8 bytes: the app reads the body as ISO-8859-1 and re-decodes that name.
				cams.add(q(c[0]) + ":" + obj("name", q(c[1]), "name_th", "\"" + c[2] + "\"", "url", q(base + "thumb.png"),
						"list", q(list.toString()), "point", obj("lat", c[3], "lng", c[4])));
			}
			send(x, 200, "application/json", ("[{" + String.join(",", cams) + "}]").getBytes(StandardCharsets.UTF_8));
			return;
		}
		Matcher m = Pattern.compile("/cctv/(\\w+)/(thumb|\\d+)\\.png").matcher(path);
		String[] cam = null;
		for (String[] c : rows("cctv.tsv"))
			if (m.matches() && c[0].equals(m.group(1)))
				cam = c;
		if (cam == null)
			json(x, null);
		else if (m.group(2).equals("thumb"))
			send(x, 200, "image/png", png(96, 72, colour(path)));
		else if (cam[6].equals("1") && num(m.group(2)) <= num(cam[5]))
			send(x, 200, "image/png", png(320, 240, colour(path)));
		else
			send(x, 503, "text/plain", "camera offline".getBytes(StandardCharsets.US_ASCII));
	}

	// ---- www.wongnai.com and m-culture.in.th: places near the given point, or all of them

	private static String wongnai(Map<String, String> p) {
		double[] at = point(p, "lat", "lng");
		boolean th = "th".equals(p.get("locale"));
		List<String> list = new ArrayList<String>();
		for (String[] r : near(rows("wongnai.tsv"), 5, at, 20)) {
			List<String> cats = new ArrayList<String>();
			for (String c : r[4].split(", "))
				cats.add(obj("name", q(c)));
			if (list.size() < num(p.get("page.size")))
				list.add(obj("displayName", q(th ? r[2] : r[1]), "streetAddress", q(r[3]),
						"distance", at == null ? null : fmt(km(at, num(r[5]), num(r[6])) * 1000),
						"logo", obj("thumbnailUrl", q("https://www.wongnai.com/img/64x64/" + r[0] + ".png")), "categories", arr(cats),
						"coordinate", obj("latitude", r[5], "longitude", r[6]), "statistic", obj("rating", r[7]),
						"apps", obj("android", obj("url", q("https://www.wongnai.com/restaurants/" + r[0])))));
		}
		return obj("page", obj("entities", arr(list)));
	}

	private static String culture(Map<String, String> p) {
		double[] at = point(p, "lat", "lng");
		List<String> list = new ArrayList<String>();
		for (String[] r : near(rows("culture.tsv"), 4, at, num(p.get("radius")) / 1000))
			if (list.size() < num(p.get("limit")))
				list.add(obj("id", r[0], "lat", r[4], "lng", r[5], "title", q(r[2]), "type", q(r[1]), "description", q(r[3]),
						"thumbnail", q("http://m-culture.in.th/img/64x64/culture" + r[0] + ".png"),
						"url", q("http://m-culture.in.th/article/" + r[0]),
						"distance", at == null ? null : fmt(km(at, num(r[4]), num(r[5])) * 1000)));
		return obj("articles", arr(list));
	}

	// ---- nominatim.openstreetmap.org: search by name and reverse geocoding from a small gazetteer

	private static String nominatim(String page, Map<String, String> p) {
		List<String> found = new ArrayList<String>();
		// reverse returns the nearest gazetteer row however far away it is, since a 1e9 km limit
		// excludes nothing. It also ignores zoom, which Nominatim uses to choose how detailed its
		// answer is.
		if (page.equals("reverse"))
			return place(near(rows("places.tsv"), 6, point(p, "lat", "lon"), 1e9).get(0));
		if (!page.equals("search"))
			return null;
		// search keeps rows whose display name contains q as a single case-insensitive substring,
		// up to limit. Nominatim geocodes free-form text instead, so a query with its words
		// reordered finds a place there but not here.
		for (String[] r : rows("places.tsv"))
			if (display(r).toLowerCase(Locale.ROOT).contains(String.valueOf(p.get("q")).toLowerCase(Locale.ROOT))
					&& found.size() < num(p.get("limit")))
				found.add(place(r));
		return arr(found);
	}

	private static String display(String[] r) {
		return r[0] + ", " + r[1] + ", " + r[2] + ", " + r[3] + ", " + r[5] + ", Thailand";
	}

	private static String place(String[] r) {
		return obj("lat", q(r[6]), "lon", q(r[7]), "display_name", q(display(r)), "address", obj("road", q(r[1]), "suburb", q(r[2]),
				"city", q(r[3]), "state", q(r[4]), "postcode", q(r[5]), "country", q("Thailand"), "country_code", q("th")));
	}

	// ---- api.geonames.org: Wikipedia points inside a box or near a point

	private static String geonames(String page, Map<String, String> p) {
		List<String[]> hits = new ArrayList<String[]>();
		double[] at = point(p, "lat", "lng");
		// findNearbyWikipediaJSON takes its radius in kilometres, as GeoNames does, but the
		// username parameter that GeoNames requires on every call is never checked here.
		if (page.equals("findNearbyWikipediaJSON")) {
			hits = near(rows("wiki.tsv"), 3, at, num(p.get("radius")));
		} else if (page.equals("wikipediaBoundingBoxJSON")) {
			at = null;
			for (String[] r : rows("wiki.tsv"))
				if (num(r[3]) <= num(p.get("north")) && num(r[3]) >= num(p.get("south")) && num(r[4]) <= num(p.get("east"))
						&& num(r[4]) >= num(p.get("west")))
					hits.add(r);
		} else {
			return null;
		}
		List<String> list = new ArrayList<String>();
		for (String[] r : hits)
			if (list.size() < num(p.get("maxRows")))
				list.add(obj("lat", r[3], "lng", r[4], "title", q(r[0]), "summary", q(r[5]),
						"wikipediaUrl", q("en.wikipedia.org/wiki/" + r[0].replace(' ', '_')),
						"thumbnailImg", q("http://api.geonames.org/img/100x75/" + r[0].replace(' ', '_') + ".png"),
						"rank", r[2], "feature", q(r[1]), "countryCode", q("TH"),
						"distance", at == null ? null : q(String.format(Locale.ROOT, "%.4f", km(at, num(r[3]), num(r[4]))))));
		return obj("geonames", arr(list));
	}

	// ---- api.twitter.com: OAuth 1.0a tokens, users/show and user timelines (the paths twitter4j 3.0.6 calls)

	private void twitter(HttpExchange x, String path, Map<String, String> p) throws IOException {
		// Only the fields of the OAuth Authorization header are read, into the same parameter map.
		// No signature, nonce or consumer key is checked, whereas Twitter refuses a request whose
		// OAuth signature does not verify.
		Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(String.valueOf(x.getRequestHeaders().getFirst("Authorization")));
		while (m.find())
			p.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
		String[] token = mRequestTokens.get(p.get("oauth_token"));
		List<String[]> users = rows("twitter_users.tsv");
		String[] user = null;
		for (String[] u : users)
			if (u[0].equals(p.get("user_id")) || u[1].equalsIgnoreCase(String.valueOf(p.get("screen_name"))))
				user = u;
		if (path.equals("/oauth/request_token")) {
			mTokens++;
			mRequestTokens.put("rt" + mTokens, new String[] {p.get("oauth_callback"), "v" + mTokens});
			text(x, 200, "oauth_token=rt" + mTokens + "&oauth_token_secret=rs" + mTokens + "&oauth_callback_confirmed=true");
		} else if (path.equals("/oauth/authenticate") || path.equals("/oauth/authorize")) {
			if (token == null) {
				text(x, 401, "Invalid request token.");
				return;
			}
			// authenticate and authorize redirect at once to the stored callback with the token
			// and its verifier. Twitter would first show its sign-in and approval page, and would
			// redirect only after the user agrees.
			x.getResponseHeaders().set("Location", token[0] + (token[0].contains("?") ? "&" : "?") + "oauth_token="
					+ p.get("oauth_token") + "&oauth_verifier=" + token[1]);
			send(x, 302, "text/plain", new byte[0]);
		} else if (path.equals("/oauth/access_token")) {
			if (token == null || !token[1].equals(p.get("oauth_verifier"))) {
				text(x, 401, "Invalid request token.");
				return;
			}
			mRequestTokens.remove(p.get("oauth_token"));
			// The access token is always issued for the first row of twitter_users.tsv, whichever
			// request token was used, whereas Twitter issues it for the account that approved the
			// request.
			String[] u = users.get(0);
			text(x, 200, "oauth_token=" + u[0] + "-at" + mTokens + "&oauth_token_secret=as" + mTokens + "&user_id=" + u[0] + "&screen_name=" + u[1]);
		} else if (!p.containsKey("oauth_token")) {
			send(x, 400, "application/json", error(215, "Bad Authentication data.").getBytes(StandardCharsets.UTF_8));
		} else if (user == null && (path.equals("/1.1/users/show.json") || path.equals("/1.1/statuses/user_timeline.json"))) {
			// For users/show, the unknown-user reply pairs code 50 with the page-does-not-exist
			// text that Twitter sends with code 34. Twitter's own code-50 reply says that the user
			// was not found.
			send(x, 404, "application/json", error(path.contains("users") ? 50 : 34, "Sorry, that page does not exist.").getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/1.1/users/show.json")) {
			json(x, user(user));
		} else if (path.equals("/1.1/statuses/user_timeline.json")) {
			int count = p.containsKey("count") ? (int) num(p.get("count")) : 20;
			int skip = ((p.containsKey("page") ? (int) num(p.get("page")) : 1) - 1) * count;
			List<String> list = new ArrayList<String>();
			for (String[] t : rows("tweets.tsv"))
				if (t[0].equals(user[1]) && skip-- <= 0 && list.size() < count)
					list.add(obj("created_at", q(t[2]), "id", t[1], "id_str", q(t[1]), "text", q(t[3]), "source", q("web"),
							"truncated", "false", "favorited", "false", "retweeted", "false", "retweet_count", "0", "user", user(user)));
			json(x, arr(list));
		} else {
			json(x, null);
		}
	}

	private static String user(String[] u) {
		String image = q("https://api.twitter.com/img/48x48/" + u[1] + ".png");
		// Every user gets the same location, an empty description, zero follower and friend counts
		// and one creation date, whereas Twitter returns each account's own values.
		return obj("id", u[0], "id_str", q(u[0]), "name", q(u[2]), "screen_name", q(u[1]), "location", q("Bangkok"),
				"description", q(""), "protected", "false", "followers_count", "0", "friends_count", "0",
				"created_at", q("Sun Jan 01 00:00:00 +0000 2012"), "profile_image_url", image, "profile_image_url_https", image);
	}

	private static String error(int code, String message) {
		return obj("errors", "[" + obj("message", q(message), "code", String.valueOf(code)) + "]");
	}

	// ---- small helpers: data files, JSON, PNG, distances, replies

	static List<String[]> rows(String file) {
		List<String[]> rows = new ArrayList<String[]>();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(open(file), StandardCharsets.UTF_8))) {
			for (String line; (line = r.readLine()) != null;)
				if (!line.isEmpty() && !line.startsWith("#"))
					rows.add(line.split("\t", -1));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return rows;
	}

	/** A data file from the class path (/stubserver/...), else from stubs/server/data under the working directory. */
	private static InputStream open(String file) throws IOException {
		InputStream in = StubServer.class.getResourceAsStream("/stubserver/" + file);
		return in != null ? in : new FileInputStream("stubs/server/data/" + file);
	}

	private static void parse(Map<String, String> p, String query) throws IOException {
		if (query != null && !query.isEmpty())
			for (String kv : query.split("&")) {
				int i = kv.indexOf('=');
				p.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
			}
	}

	private static double num(String s) {
		try {
			return Double.parseDouble(s);
		} catch (RuntimeException e) {
			return s == null ? Double.MAX_VALUE : 0;
		}
	}

	private static String fmt(double d) {
		return String.format(Locale.ROOT, "%.6f", d);
	}

	private static double[] point(Map<String, String> p, String lat, String lng) {
		return p.containsKey(lat) && p.containsKey(lng) ? new double[] {num(p.get(lat)), num(p.get(lng))} : null;
	}

	private static double km(double[] at, double lat, double lng) {
		double dLat = Math.toRadians(lat - at[0]), dLng = Math.toRadians(lng - at[1]);
		double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(at[0])) * Math.cos(Math.toRadians(lat)) * Math.pow(Math.sin(dLng / 2), 2);
		return 12742 * Math.asin(Math.sqrt(h));
	}

	/** Rows within maxKm of the point (latitude in column col, longitude after it), nearest first; all rows when at is null. */
	private static List<String[]> near(List<String[]> rows, final int col, final double[] at, double maxKm) {
		List<String[]> out = new ArrayList<String[]>();
		for (String[] r : rows)
			if (at == null || km(at, num(r[col]), num(r[col + 1])) <= maxKm)
				out.add(r);
		if (at != null)
			out.sort(new Comparator<String[]>() {
				public int compare(String[] a, String[] b) {
					return Double.compare(km(at, num(a[col]), num(a[col + 1])), km(at, num(b[col]), num(b[col + 1])));
				}
			});
		return out;
	}

	/** A JSON string; everything outside printable ASCII is escaped, so any reader charset gets it right. */
	private static String q(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : String.valueOf(s).toCharArray())
			if (c == '"' || c == '\\')
				b.append('\\').append(c);
			else if (c < 0x20 || c > 0x7e)
				b.append(String.format("\\u%04x", (int) c));
			else
				b.append(c);
		return b.append('"').toString();
	}

	/** A JSON object from name, value pairs; values are JSON already (use q for strings), a null value leaves its name out. */
	private static String obj(String... kv) {
		StringBuilder b = new StringBuilder("{");
		for (int i = 0; i < kv.length; i += 2)
			if (kv[i + 1] != null)
				b.append(b.length() > 1 ? "," : "").append(q(kv[i])).append(':').append(kv[i + 1]);
		return b.append('}').toString();
	}

	private static String arr(List<String> items) {
		return "[" + String.join(",", items) + "]";
	}

	private static int colour(String name) {
		return 0xFF000000 | (name.hashCode() & 0xFFFFFF);
	}

	private static void image(HttpExchange x, String path) throws IOException {
		Matcher m = Pattern.compile("/img/(\\d{1,4})x(\\d{1,4})/[\\w.-]+\\.png").matcher(path);
		if (m.matches() && num(m.group(1)) <= 1024 && num(m.group(2)) <= 1024)
			send(x, 200, "image/png", png(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), colour(path)));
		else
			json(x, null);
	}

	/** A w x h PNG of one ARGB colour. */
	static byte[] png(int w, int h, int argb) throws IOException {
		byte[] row = new byte[1 + 4 * w];
		for (int i = 1; i < row.length; i += 4) {
			row[i] = (byte) (argb >> 16);
			row[i + 1] = (byte) (argb >> 8);
			row[i + 2] = (byte) argb;
			row[i + 3] = (byte) (argb >>> 24);
		}
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
			for (int y = 0; y < h; y++)
				d.write(row);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		DataOutputStream hd = new DataOutputStream(ihdr);
		hd.writeInt(w);
		hd.writeInt(h);
		hd.write(new byte[] {8, 6, 0, 0, 0});
		chunk(out, "IHDR", ihdr.toByteArray());
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(StandardCharsets.US_ASCII));
		crc.update(data);
		d.writeInt(data.length);
		d.writeBytes(type);
		d.write(data);
		d.writeInt((int) crc.getValue());
	}

	private static void json(HttpExchange x, String json) throws IOException {
		if (json == null)
			text(x, 404, "Not found.");
		else
			send(x, 200, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
	}

	private static void text(HttpExchange x, int code, String s) throws IOException {
		send(x, code, "text/plain; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0)
			x.getResponseBody().write(body);
	}
}
