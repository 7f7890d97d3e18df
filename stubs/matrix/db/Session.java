// Stand-in for the host PLM server's client API: a server session.
package matrix.db;

public class Session {
	private final String sessionId;

	public Session(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getSessionId() {
		return sessionId;
	}
}
