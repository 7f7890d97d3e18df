// Stand-in for the host PLM server's dictionary model API: tenant update listeners.
package com.lanvebex.plmdictionary.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class PLMDictionaryTenantUpdater {
	/** The key of the main (default) tenant. */
	public static final String MAIN_TENANT = "PLMDictionaryMainTenant";

	private static final List<PLMDictionaryTenantUpdateListener> LISTENERS = new CopyOnWriteArrayList<>();

	public static void addTenantUpdateListener(PLMDictionaryTenantUpdateListener listener) {
		LISTENERS.add(listener);
	}

	/** Tells every listener that the dictionaries of these tenants changed. */
	public static void tenantsUpdated(String... tenants) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (String t : tenants)
			m.put(t, t);
		PLMDictionaryTenantUpdateEvent e = new PLMDictionaryTenantUpdateEvent(m);
		for (PLMDictionaryTenantUpdateListener l : LISTENERS)
			l.tenantUpdateDone(e);
	}
}
