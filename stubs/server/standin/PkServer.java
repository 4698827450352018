package standin;

/**
 * Stand-in for the PK game server. To be written: see the PK issue.
 */
public class PkServer {

	public PkServer(int port, WebServer web) throws Exception {
	}

	public void stop() {
	}
}
