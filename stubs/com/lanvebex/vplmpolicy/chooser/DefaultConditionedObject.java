// Stand-in for the host PLM server's policy chooser API: the object (concept) a store or vault is chosen for.
package com.lanvebex.vplmpolicy.chooser;

import matrix.db.Context;
import matrix.util.MatrixException;

public class DefaultConditionedObject {
	final String conceptName;
	String user;
	String role;

	public DefaultConditionedObject(String conceptName) throws MatrixException {
		this.conceptName = conceptName;
	}

	/** Takes the user and role of the context as conditions. */
	public void setAttributes(Context ctx) throws MatrixException {
		user = ctx.getUser();
		role = ctx.getRole();
	}
}
