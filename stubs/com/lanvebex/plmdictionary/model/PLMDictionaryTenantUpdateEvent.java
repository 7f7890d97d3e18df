// Stand-in for the host PLM server's dictionary model API: the tenants whose dictionary changed.
package com.lanvebex.plmdictionary.model;

import java.util.Map;

public class PLMDictionaryTenantUpdateEvent {
	private final Map<String, ?> updatedTenants;

	public PLMDictionaryTenantUpdateEvent(Map<String, ?> updatedTenants) {
		this.updatedTenants = updatedTenants;
	}

	public Map<String, ?> getUpdatedTenants() {
		return updatedTenants;
	}
}
