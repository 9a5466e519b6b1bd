/*
 * Holds the settings for opening one datastore instance: base directory, instance number, log
 * size, autoflush flag and read-write mode. The path, instance and mode setters check their input
 * and throw RuntimeException on bad values, and the constructors go through them.
 */
package com.evnovo.kvs.store;

public class InstanceConfig {

	private String path;
	/**
	 * Defaults to instance 0 through Datastore.DEFAULT_INSTANCE, read when the config is built.
	 */
	private int n = Datastore.DEFAULT_INSTANCE;
	private int log_size = 200;

	private boolean autoflush = true;
	public static final String RW = "rw";
	public static final String RWD = "rwd";
	private String wr_mode = RWD;
	
	public InstanceConfig() {
		super();
	}

	public InstanceConfig(String path, int n) {
		super();
		set_path(path);
		set_instance(n);
	}
	
	public InstanceConfig(String path, int n, String rw) {
		super();
		set_path(path);
		set_instance(n);
		set_rw_mode(rw);
	}
	
	public void set_rw_mode(String wr_mode) {
		if (!(RW.equals(wr_mode) || RWD.equals(wr_mode)))
			throw new RuntimeException("illegal rw mode");
		
		this.wr_mode = wr_mode;
	}
	
	public String get_rw_mode() {
		return wr_mode;
	}
	
	public void set_path(String path) {
		if (path == null)
			throw new RuntimeException("path cannot be null");
		
		// Ensures a trailing separator so file names can be appended directly, e.g. "f:/data"
		// becomes "f:/data/" while "f:\\data\\" is kept.
		if (!(path.endsWith("/") || path.endsWith("\\")))
			path = path + "/";
			
		this.path = path;
	}
	
	public String get_path() {
		return path;
	}
	
	public void set_instance(int n) {
		// Accepts 0 through 999 inclusive.
		if (n < 0 || n > 999)
			throw new RuntimeException("(n < 0 || n > 999)");
		
		this.n = n;
	}

	public int get_n() {
		return n;
	}

	public void set_log_size(int log_size) {
		this.log_size = log_size;
	}

	public int get_log_size() {
		return log_size;
	}


	public void set_autoflush(boolean autoflush) {
		this.autoflush = autoflush;
	}


	public boolean get_autoflush() {
		return autoflush;
	}


}
