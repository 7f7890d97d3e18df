// Stand-in for the host PLM server's platform services: switches a context to the privileged agent user and back.
package com.matrixone.apps.domain.util;

import matrix.db.Context;
import matrix.db.ServerState;
import matrix.util.MatrixException;

public class ContextUtil {
	public static void pushContext(Context ctx) throws MatrixException {
		ctx.pushIdentity(ServerState.get().getAgentUser(), ctx.getRole());
	}

	public static void popContext(Context ctx) throws MatrixException {
		ctx.popIdentity();
	}
}
