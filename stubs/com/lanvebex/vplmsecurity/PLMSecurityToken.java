// Stand-in for the host PLM server's security API: user, role, organization and project of a context (role "ctx::Role.Organization.Project").
package com.lanvebex.vplmsecurity;

import matrix.db.Context;
import matrix.util.MatrixException;

public class PLMSecurityToken {
	private final String user;
	private final String role;
	private final String organization;
	private final String project;

	public PLMSecurityToken(Context ctx) throws MatrixException {
		String r = ctx.getRole();
		if (r == null || r.isEmpty())
			throw new MatrixException("No security context");
		if (r.startsWith("ctx::"))
			r = r.substring("ctx::".length());
		int first = r.indexOf('.');
		int last = r.lastIndexOf('.');
		if (first < 0 || first == last)
			throw new MatrixException("Bad security context: " + ctx.getRole());
		user = ctx.getUser();
		role = r.substring(0, first);
		organization = r.substring(first + 1, last);
		project = r.substring(last + 1);
	}

	public String getUserId() {
		return user;
	}

	public String getRoleId() {
		return role;
	}

	public String getOrganizationId() {
		return organization;
	}

	public String getProjectId() {
		return project;
	}
}
