// Stand-in for the host PLM server's client API: a user connection to the server.
package matrix.db;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import matrix.util.MatrixException;

public class Context {
	private static final AtomicLong SESSIONS = new AtomicLong();

	private String user;
	private String role;
	private String vault;
	private String tenant;
	private Locale locale = Locale.getDefault();
	private final Properties properties = new Properties();
	private boolean local = true;
	private final Session session;
	private int transactionType;
	private boolean shutdown;
	private final Deque<String[]> identities = new ArrayDeque<>();

	public Context(String user, String role, String vault, String tenant) {
		this.user = user;
		this.role = role;
		this.vault = vault;
		this.tenant = tenant;
		this.session = new Session("local:" + SESSIONS.incrementAndGet());
	}

	public String getUser() {
		return user;
	}

	public String getRole() {
		return role;
	}

	public String getVault() {
		return vault;
	}

	public String getTenant() {
		return tenant;
	}

	public Locale getLocale() {
		return locale;
	}

	public Properties getProperties() {
		return properties;
	}

	public boolean isLocal() {
		return local;
	}

	public Session getSession() {
		return session;
	}

	/** 0 = none, 1 = read, 2 = update, 3 = abort. */
	public int getTransactionType() {
		return transactionType;
	}

	public void start(boolean update) throws MatrixException {
		checkOpen();
		if (transactionType != 0)
			throw new MatrixException("Transaction already active");
		transactionType = update ? 2 : 1;
	}

	public void commit() throws MatrixException {
		checkOpen();
		if (transactionType == 0)
			throw new MatrixException("No transaction active");
		transactionType = 0;
	}

	public void abort() throws MatrixException {
		checkOpen();
		if (transactionType == 0)
			throw new MatrixException("No transaction active");
		transactionType = 0;
	}

	public Context getFrameContext(String name) throws MatrixException {
		checkOpen();
		Context frame = new Context(user, role, vault, tenant);
		frame.locale = locale;
		frame.properties.putAll(properties);
		frame.local = local;
		return frame;
	}

	public void shutdown() throws MatrixException {
		if (transactionType != 0)
			transactionType = 0;
		shutdown = true;
	}

	/** Switches to another identity; popIdentity restores the previous one. */
	public void pushIdentity(String newUser, String newRole) {
		identities.push(new String[] { user, role });
		user = newUser;
		role = newRole;
	}

	public void popIdentity() throws MatrixException {
		if (identities.isEmpty())
			throw new MatrixException("No pushed context");
		String[] previous = identities.pop();
		user = previous[0];
		role = previous[1];
	}

	private void checkOpen() throws MatrixException {
		if (shutdown)
			throw new MatrixException("Context is shut down");
	}
}
