package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the PK game server gs.pk-server.example:8008 (stubs/hosts points the name here).
 * It speaks the frames of the app's MessageEncoder/MessageDecoder (a 4-byte big-endian length,
 * then UTF-8 JSON {"id","action","data"}) over plain sockets and keeps players, the queue and the
 * matches in memory: Connect/ConnectOk, Queue pairs two players (Question, then AllReady when both
 * are Ready), Answer goes to the other player with the turn handed to him, UseItem/Again/GameOver/
 * End are relayed, an accepted Again starts a rematch, Robot/RobotOk, CancelQueue, Disconnect.
 * Players' names and avatars come from the web stand-in, else the uid.
 */
public class PkServer {
	/** The question bank the app ships (assets/xqmdb.zip) holds the ids 1..80. */
	private static final int BANK = 80;
	/** Ids sent at a time, in Question and MoreQuestion. */
	private static final int BATCH = 10;

	private final WebServer web;
	private final ServerSocket server;
	private final List<Player> queue = new ArrayList<Player>();
	private final Set<Player> players = new HashSet<Player>();
	private final Random random = new Random();
	private long nextId = 1;
	private int nextToken = 1;

	private static class Player {
		final Socket socket;
		final DataOutputStream out;
		String uid;
		Match match;

		Player(Socket socket) throws IOException {
			this.socket = socket;
			out = new DataOutputStream(socket.getOutputStream());
		}
	}

	private static class Match {
		final String token;
		final Player[] players;
		final Set<Integer> used = new HashSet<Integer>();
		final Set<Player> ready = new HashSet<Player>();
		final Set<Player> again = new HashSet<Player>();
		int sent;
		int answered;

		Match(String token, Player a, Player b) {
			this.token = token;
			players = new Player[] { a, b };
		}

		Player other(Player p) {
			return players[0] == p ? players[1] : players[0];
		}
	}

	public PkServer(int port, WebServer web) throws Exception {
		this.web = web;
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		Thread accept = new Thread(new Runnable() {
			public void run() {
				accept();
			}
		}, "PkServer");
		accept.setDaemon(true);
		accept.start();
	}

	public void stop() {
		try {
			server.close();
		} catch (IOException e) {
		}
		synchronized (this) {
			for (Player p : players) {
				try {
					p.socket.close();
				} catch (IOException e) {
				}
			}
			players.clear();
			queue.clear();
		}
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				final Player p = new Player(server.accept());
				synchronized (this) {
					players.add(p);
				}
				Thread reader = new Thread(new Runnable() {
					public void run() {
						read(p);
					}
				}, "PkServer-player");
				reader.setDaemon(true);
				reader.start();
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	private void read(Player p) {
		try {
			DataInputStream in = new DataInputStream(p.socket.getInputStream());
			while (true) {
				byte[] frame = new byte[in.readInt()];
				in.readFully(frame);
				JSONObject json = new JSONObject(new String(frame, StandardCharsets.UTF_8));
				JSONObject data = json.optJSONObject("data");
				handle(p, json.optString("action"), data != null ? data : new JSONObject());
			}
		} catch (IOException | JSONException e) {
			// the player left or sent something that is not a frame
		} finally {
			synchronized (this) {
				queue.remove(p);
				players.remove(p);
			}
			try {
				p.socket.close();
			} catch (IOException e) {
			}
		}
	}

	private synchronized void handle(Player p, String action, JSONObject data) throws JSONException {
		Match m = p.match;
		if ("Connect".equals(action)) {
			p.uid = data.optString("uid", null);
			send(p, "ConnectOk", new JSONObject());
		} else if ("Queue".equals(action)) {
			p.uid = data.optString("uid", p.uid);
			if (!queue.contains(p)) {
				queue.add(p);
			}
			if (queue.size() >= 2) {
				pair(queue.remove(0), queue.remove(0));
			}
		} else if ("CancelQueue".equals(action)) {
			queue.remove(p);
		} else if ("Robot".equals(action)) {
			queue.remove(p);
			send(p, "RobotOk", new JSONObject().put("token", "robot" + nextToken++));
		} else if ("Disconnect".equals(action)) {
			queue.remove(p);
			send(p, "DisconnectOk", new JSONObject());
		} else if (m == null) {
			return;	// the rest belong to a match
		} else if ("Ready".equals(action)) {
			if ("Again".equals(data.optString("state"))) {
				m.again.add(p);
				if (m.again.size() == 2) {
					// a rematch: fresh ids first, then who starts
					m.again.clear();
					m.answered = 0;
					m.sent = 0;
					moreQuestions(m);
					allReady(m);
				}
			} else {
				m.ready.add(p);
				if (m.ready.size() == 2) {
					m.ready.clear();
					allReady(m);
				}
			}
		} else if ("Answer".equals(action)) {
			Player other = m.other(p);
			data.put("current", other.uid);	// the turn passes to the other player
			send(other, action, data);
			m.answered++;
			if (m.answered >= m.sent - 2) {
				moreQuestions(m);
			}
		} else if ("Again".equals(action)) {
			m.again.add(p);	// the proposer is ready for the rematch
			send(m.other(p), action, data);
		} else if ("End".equals(action)) {
			m.again.clear();
			send(m.other(p), action, data);
		} else if ("UseItem".equals(action) || "GameOver".equals(action)) {
			send(m.other(p), action, data);
		}
	}

	private void pair(Player a, Player b) throws JSONException {
		Match m = new Match("pk" + nextToken++, a, b);
		a.match = m;
		b.match = m;
		JSONObject data = new JSONObject();
		data.put("questions", draw(m));
		data.put("token", m.token);
		data.put("users", new JSONArray().put(user(a.uid)).put(user(b.uid)));
		send(a, "Question", data);
		send(b, "Question", data);
	}

	private void moreQuestions(Match m) throws JSONException {
		JSONObject data = new JSONObject().put("questions", draw(m));
		send(m.players[0], "MoreQuestion", data);
		send(m.players[1], "MoreQuestion", data);
	}

	private void allReady(Match m) throws JSONException {
		JSONObject data = new JSONObject().put("current", m.players[random.nextInt(2)].uid);
		send(m.players[0], "AllReady", data);
		send(m.players[1], "AllReady", data);
	}

	/** BATCH ids from the bank that this match has not had yet (the bank starts over when used up). */
	private JSONArray draw(Match m) {
		JSONArray ids = new JSONArray();
		while (ids.length() < BATCH) {
			if (m.used.size() == BANK) {
				m.used.clear();
			}
			int id = 1 + random.nextInt(BANK);
			if (m.used.add(id)) {
				ids.put(id);
			}
		}
		m.sent += BATCH;
		return ids;
	}

	private JSONObject user(String uid) throws JSONException {
		JSONObject known = web != null ? web.user(uid) : null;
		JSONObject user = new JSONObject();
		user.put("uid", uid);
		user.put("nickName", known != null ? known.optString("nickName", uid) : uid);
		user.put("avatarUrl", known != null && known.has("avatarUrl") ? known.get("avatarUrl") : JSONObject.NULL);
		return user;
	}

	private void send(Player p, String action, JSONObject data) {
		try {
			JSONObject json = new JSONObject();
			json.put("id", nextId++);
			json.put("action", action);
			json.put("data", data);
			byte[] frame = json.toString().getBytes(StandardCharsets.UTF_8);
			synchronized (p.out) {
				p.out.writeInt(frame.length);
				p.out.write(frame);
				p.out.flush();
			}
		} catch (IOException | JSONException e) {
			// the player is gone; his reader cleans up
		}
	}
}
