/*
 * Keeps kvstore settings in a properties file in the datastore's data directory. An existing file
 * is loaded; otherwise defaults are written and then reloaded from disk.
 */
package com.evnovo.kvs.datastore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class KvStoreConfig {
	public static final String CONFIG_FILE = "kvstore.conf";
	public static final String LOG_SIZE_KEY = "LOG_SIZE";
	public static final String AUTOFLUSH_KEY = "AUTOFLUSH";
	public Properties properties;
	Datastore2 context;
	private String path;

	public KvStoreConfig(Datastore2 datastore) throws IOException {
		path = datastore.dataPath + CONFIG_FILE;
		File file = new File(path);
		boolean bfile = file.exists();
		if (bfile) {
			loadProperties();
		} else {
			properties = new Properties();
			properties.setProperty(AUTOFLUSH_KEY, "true");
			// Defaults are autoflush on and LOG_SIZE 134217728, which is 128 × 1024 × 1024.
			properties.setProperty(LOG_SIZE_KEY, Long.toString(134217728L));
			saveProperties(properties);
		}
	}

	/**
	 * Reloading after storing replaces the properties field with exactly what was written to the
	 * file.
	 */
	public void saveProperties(Properties p) throws IOException {
		p.store(new FileOutputStream(path), "kvstore configuration");
		loadProperties();
	}

	public void loadProperties() throws IOException {
		properties = new Properties();
		FileInputStream fis = new FileInputStream(path);
		properties.load(fis);
	}
}
