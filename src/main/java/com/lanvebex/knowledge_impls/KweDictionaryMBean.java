/*
 * Management operations over the dictionary's tenants: dump, clean, or print one type.
 */
package com.lanvebex.knowledge_impls;

public interface KweDictionaryMBean {
	public void dumpTenants();
	public void dumpTenant(String tenantName);
	public void cleanTenants();
	public void cleanTenant(String tenantName);
	public void printType(String tenantName, String typeName);
}
