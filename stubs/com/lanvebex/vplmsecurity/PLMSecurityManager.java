// Stand-in for the host PLM server's security API: switches a context to the user agent identity and back.
package com.lanvebex.vplmsecurity;

import matrix.db.Context;
import matrix.db.ServerState;
import matrix.util.MatrixException;

public class PLMSecurityManager {
	private final Context ctx;

	public PLMSecurityManager(Context ctx) throws MatrixException {
		if (ctx == null)
			throw new MatrixException("No context");
		this.ctx = ctx;
	}

	public void pushUserAgentContext() throws MatrixException {
		ctx.pushIdentity(ServerState.get().getAgentUser(), ctx.getRole());
	}

	public void popUserAgentContext() throws MatrixException {
		ctx.popIdentity();
	}
}
