package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the game's web servers, all on one loopback port (stubs/hosts points their names
 * here), state in memory for the run:
 * - the update server (www.quizupdate.example): GET /updateqq/update.txt lists the programmes in
 *   the feed folder (one yyyyMMdd.json file a programme, value = its month) and serves each file;
 * - the user server (user.quizserver.example): POST /user/tencent/import registers a QQ player
 *   and answers its uid, POST /user/customer/login records a login of a known uid;
 * - the game server (user.game-server.example): GET /user/tencent/getAppFriends answers the other
 *   registered players; friend matches: POST /user/match/start (status 1), POST /user/match/reply
 *   (the target's result, status 2), POST /user/match/view (seen by its creator, status 3) and
 *   GET /user/matchList/get/OPENID, each match with the record of its two players from the
 *   source's side (host);
 * - the image host (www.game-host.example): GET /avatar/NAME.png, a small PNG of one colour a name.
 */
public class WebServer {

	private static final String FEED_PATH = "/updateqq/";

	private final HttpServer mServer;
	private final ExecutorService mExecutor;
	private final File mFeedDir;

	/** Players by openId, in the order they registered. */
	private final Map<String, Player> mPlayers = new LinkedHashMap<String, Player>();
	private final Map<String, Player> mByUid = new HashMap<String, Player>();
	private int mNextUid = 10001;
	private final Map<String, byte[]> mAvatars = new HashMap<String, byte[]>();
	/** Matches by id, in the order they were started. */
	private final Map<String, Match> mMatches = new LinkedHashMap<String, Match>();
	private int mNextMatch = 1;

	private static class Player {
		String uid;
		String openId;
		String name;
		String avatarUrl;
		int logins;
		String device;
	}

	private static class Match {
		String id;
		String sourceId;
		String targetId;
		String[] questions;
		String sourceResult;
		String targetResult = "";
		int status;

		boolean between(String a, String b) {
			return sourceId.equals(a) && targetId.equals(b) || sourceId.equals(b) && targetId.equals(a);
		}

		String resultOf(String openId) {
			return sourceId.equals(openId) ? sourceResult : targetResult;
		}
	}

	public WebServer(int port, File feedDir) throws Exception {
		mFeedDir = feedDir;
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/", this::handle);
		mExecutor = Executors.newCachedThreadPool();
		mServer.setExecutor(mExecutor);
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
		mExecutor.shutdownNow();
	}

	/** {uid, nickName, avatarUrl} of a registered player, or null. */
	public synchronized JSONObject user(String uid) {
		Player p = mByUid.get(uid);
		if (p == null) {
			return null;
		}
		JSONObject o = new JSONObject();
		try {
			o.put("uid", p.uid);
			o.put("nickName", p.name);
			o.put("avatarUrl", p.avatarUrl);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return o;
	}

	/** How many logins the user server has recorded for a uid. */
	public synchronized int logins(String uid) {
		Player p = mByUid.get(uid);
		return p == null ? 0 : p.logins;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String method = ex.getRequestMethod();
			Map<String, String> form = "POST".equals(method) ? parse(new String(readAll(ex.getRequestBody()),
					StandardCharsets.UTF_8)) : parse(ex.getRequestURI().getRawQuery());
			if ("GET".equals(method) && path.equals(FEED_PATH + "update.txt")) {
				send(ex, 200, "text/plain; charset=utf-8", feedIndex(ex).getBytes(StandardCharsets.UTF_8));
			} else if ("GET".equals(method) && path.startsWith(FEED_PATH)) {
				feedFile(ex, path.substring(FEED_PATH.length()));
			} else if ("POST".equals(method) && path.equals("/user/tencent/import")) {
				json(ex, importPlayer(form));
			} else if ("POST".equals(method) && path.equals("/user/customer/login")) {
				json(ex, login(form));
			} else if ("GET".equals(method) && path.equals("/user/tencent/getAppFriends")) {
				json(ex, appFriends(form));
			} else if ("POST".equals(method) && path.equals("/user/match/start")) {
				json(ex, startMatch(form));
			} else if ("POST".equals(method) && path.equals("/user/match/reply")) {
				json(ex, replyMatch(form));
			} else if ("POST".equals(method) && path.equals("/user/match/view")) {
				json(ex, viewMatch(form));
			} else if ("GET".equals(method) && path.startsWith("/user/matchList/get/")) {
				String list = matchList(path.substring("/user/matchList/get/".length()));
				send(ex, 200, "application/json; charset=utf-8", list.getBytes(StandardCharsets.UTF_8));
			} else if ("GET".equals(method) && path.matches("/avatar/[^/]+\\.png")) {
				String name = path.substring("/avatar/".length(), path.length() - ".png".length());
				send(ex, 200, "image/png", avatar(name));
			} else {
				json(ex, error(404, "no such call: " + method + " " + path));
			}
		} catch (RuntimeException | JSONException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	// ---- update server ----

	private String[] programmeFiles() {
		String[] names = mFeedDir.list((dir, name) -> name.matches("\\d{8}\\.json"));
		if (names == null) {
			return new String[0];
		}
		Arrays.sort(names);
		return names;
	}

	private String feedIndex(HttpExchange ex) throws JSONException {
		String host = ex.getRequestHeaders().getFirst("Host");
		JSONArray programmes = new JSONArray();
		for (String name : programmeFiles()) {
			String date = name.substring(0, 8);
			JSONObject p = new JSONObject();
			p.put("value", Integer.parseInt(date.substring(4, 6)));
			p.put("date", date);
			p.put("url", "http://" + host + FEED_PATH + name);
			programmes.put(p);
		}
		return new JSONObject().put("jiemu", programmes).toString();
	}

	private void feedFile(HttpExchange ex, String name) throws IOException {
		File file = new File(mFeedDir, name);
		if (!Arrays.asList(programmeFiles()).contains(name) || !file.isFile()) {
			send(ex, 404, "text/plain", ("no programme " + name).getBytes(StandardCharsets.UTF_8));
			return;
		}
		send(ex, 200, "application/json; charset=utf-8", Files.readAllBytes(file.toPath()));
	}

	// ---- user server ----

	private synchronized Reply importPlayer(Map<String, String> form) throws JSONException {
		String openId = form.get("openId");
		if (openId == null || openId.isEmpty()) {
			return error(400, "openId missing");
		}
		Player p = mPlayers.get(openId);
		if (p == null) {
			p = new Player();
			p.uid = String.valueOf(mNextUid++);
			p.openId = openId;
			mPlayers.put(openId, p);
			mByUid.put(p.uid, p);
		}
		p.name = form.get("name");
		p.avatarUrl = form.get("avatarUrl");
		return new Reply(200, new JSONObject().put("id", p.uid));
	}

	private synchronized Reply login(Map<String, String> form) throws JSONException {
		Player p = mByUid.get(form.get("id"));
		if (p == null) {
			return error(404, "unknown id");
		}
		p.logins++;
		p.device = form.get("deviceId") + " " + form.get("machine") + " " + form.get("os") + " "
				+ form.get("osVersion") + " v" + form.get("appVersion");
		return new Reply(200, new JSONObject().put("status", "ok").put("id", p.uid).put("logins", p.logins));
	}

	// ---- game server ----

	private synchronized Reply appFriends(Map<String, String> form) throws JSONException {
		String openId = form.get("openId");
		if (!mPlayers.containsKey(openId)) {
			return error(404, "unknown openId");
		}
		JSONArray items = new JSONArray();
		for (Player p : mPlayers.values()) {
			if (!p.openId.equals(openId)) {
				items.put(new JSONObject().put("openid", p.openId).put("nickname", p.name)
						.put("figureUrl1", p.avatarUrl));
			}
		}
		return new Reply(200, new JSONObject().put("items", items));
	}

	private synchronized Reply startMatch(Map<String, String> form) throws JSONException {
		String source = form.get("sourceId");
		String target = form.get("targetId");
		String questions = form.get("questions");
		String result = form.get("result");
		if (!mPlayers.containsKey(source) || !mPlayers.containsKey(target) || source.equals(target)) {
			return error(400, "sourceId and targetId must be two registered players");
		}
		if (questions == null || !questions.matches("\\d+(,\\d+)*") || result == null || !result.matches("[01]*")) {
			return error(400, "questions \"n1,n2,...\" and result \"1010...\" required");
		}
		Match m = new Match();
		m.id = String.valueOf(mNextMatch++);
		m.sourceId = source;
		m.targetId = target;
		m.questions = questions.split(",");
		m.sourceResult = result;
		m.status = 1;
		mMatches.put(m.id, m);
		return new Reply(200, new JSONObject().put("id", m.id).put("status", m.status));
	}

	private synchronized Reply replyMatch(Map<String, String> form) throws JSONException {
		Match m = mMatches.get(form.get("matchId"));
		String result = form.get("result");
		if (m == null) {
			return error(404, "no such match");
		}
		if (m.status != 1 || result == null || !result.matches("[01]*")) {
			return error(409, "match not open or result malformed");
		}
		m.targetResult = result;
		m.status = 2;
		return new Reply(200, new JSONObject().put("id", m.id).put("status", m.status));
	}

	private synchronized Reply viewMatch(Map<String, String> form) throws JSONException {
		Match m = mMatches.get(form.get("matchId"));
		if (m == null) {
			return error(404, "no such match");
		}
		if (m.status != 2) {
			return error(409, "match not finished");
		}
		m.status = 3;
		return new Reply(200, new JSONObject().put("id", m.id).put("status", m.status));
	}

	/** The matches of a player as {"matches":[...]}, or "" when there are none. */
	private synchronized String matchList(String openId) throws JSONException {
		JSONArray list = new JSONArray();
		for (Match m : mMatches.values()) {
			if (!m.sourceId.equals(openId) && !m.targetId.equals(openId)) {
				continue;
			}
			// the record of the two players over their finished matches, from the host's side
			String host = m.sourceId;
			String other = m.targetId;
			int win = 0, lose = 0, tie = 0;
			for (Match f : mMatches.values()) {
				if (f.status >= 2 && f.between(host, other)) {
					int mine = ones(f.resultOf(host));
					int his = ones(f.resultOf(other));
					if (mine > his) {
						win++;
					} else if (mine < his) {
						lose++;
					} else {
						tie++;
					}
				}
			}
			list.put(new JSONObject().put("id", m.id).put("sourceId", m.sourceId).put("targetId", m.targetId)
					.put("status", m.status).put("questions", new JSONArray(Arrays.asList(m.questions)))
					.put("sourceResult", m.sourceResult).put("targetResult", m.targetResult)
					.put("tie", tie).put("win", win).put("lose", lose).put("host", host));
		}
		return list.length() == 0 ? "" : new JSONObject().put("matches", list).toString();
	}

	private static int ones(String result) {
		int n = 0;
		for (char c : result.toCharArray()) {
			if (c == '1') {
				n++;
			}
		}
		return n;
	}

	// ---- images ----

	private synchronized byte[] avatar(String name) throws IOException {
		byte[] png = mAvatars.get(name);
		if (png == null) {
			BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
			int rgb = Color.HSBtoRGB(((name.hashCode() * 0x9E3779B9) >>> 24) / 256f, 0.6f, 0.85f);
			for (int y = 0; y < 64; y++) {
				for (int x = 0; x < 64; x++) {
					img.setRGB(x, y, rgb);
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			png = out.toByteArray();
			mAvatars.put(name, png);
		}
		return png;
	}

	// ---- plumbing ----

	private static class Reply {
		final int status;
		final Object body;

		Reply(int status, Object body) {
			this.status = status;
			this.body = body;
		}
	}

	private static Reply error(int status, String msg) throws JSONException {
		return new Reply(status, new JSONObject().put("error", msg));
	}

	private static void json(HttpExchange ex, Reply r) throws IOException {
		send(ex, r.status, "application/json; charset=utf-8", r.body.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		return in.readAllBytes();
	}

	private static Map<String, String> parse(String s) {
		Map<String, String> map = new HashMap<String, String>();
		if (s == null || s.isEmpty()) {
			return map;
		}
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return map;
	}
}
