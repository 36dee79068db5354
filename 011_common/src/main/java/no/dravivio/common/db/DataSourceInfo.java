/*
 * Insertion-ordered map of data source properties keyed by label text, with getters for fixed keys
 * and a local flag kept outside the map.
 */
package no.dravivio.common.db;

import java.util.LinkedHashMap;

public class DataSourceInfo extends LinkedHashMap {
	private boolean isLocal=false;

	public DataSourceInfo() {
	}
	
	/**
	 * Unlike the other getters, this returns null when the key is absent.
	 */
	public String getDataSourceName() {
		return (String)this.get("Data Source");
	}

	public boolean isLocal() {
		return isLocal;
	}

	public void setLocal(boolean isLocal) {
		this.isLocal = isLocal;
	}

	public String getStorageBackend() {
        String s = (String)this.get("Storage Backend");
		// Absent keys give "" and not null.
		return s == null ? "" : s;
	}

	public String getURL() {
        String s = (String)this.get("URL");
		return s == null ? "" : s;
	}

	public String getJDBCVersion() {
        String s = (String)this.get("JDBC Version");
        return s == null ? "" : s;
	}

	public String getUserName() {
        String s = (String)this.get("User");
        return s == null ? "" : s;
	}
	public String getDescription() {
        String s = (String)this.get("Description");
        return s == null ? "" : s;
	}

}
