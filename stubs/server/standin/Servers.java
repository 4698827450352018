package standin;

import java.io.File;

/**
 * Stand-ins for the game's own servers, on this machine (stubs/hosts points their names at
 * 127.0.0.1): the web servers (update feed, user and game server, avatars) on port 80 and the
 * PK game server on port 8008. One call starts both; state lives in memory for the run.
 */
public final class Servers {

	public static WebServer web;
	public static PkServer pk;

	private Servers() {
	}

	public static synchronized void start() throws Exception {
		if (web == null) {
			web = new WebServer(80, new File("stubs/feed"));
			pk = new PkServer(8008, web);
		}
	}

	public static synchronized void stop() {
		if (web != null) {
			pk.stop();
			web.stop();
			web = null;
			pk = null;
		}
	}
}
