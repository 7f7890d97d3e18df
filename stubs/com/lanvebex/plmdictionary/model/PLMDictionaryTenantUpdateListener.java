// Stand-in for the host PLM server's dictionary model API: told when tenants' dictionaries change.
package com.lanvebex.plmdictionary.model;

public interface PLMDictionaryTenantUpdateListener {
	void tenantUpdateDone(PLMDictionaryTenantUpdateEvent event);
}
