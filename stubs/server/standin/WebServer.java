package standin;

import java.io.File;

import org.json.JSONObject;

/**
 * Stand-in for the game's web servers (update feed, user server, game server, avatar images).
 * To be written: see the web issue.
 */
public class WebServer {

	public WebServer(int port, File feedDir) throws Exception {
	}

	/** {uid, nickName, avatarUrl} of a registered player, or null. */
	public synchronized JSONObject user(String uid) {
		return null;
	}

	public void stop() {
	}
}
