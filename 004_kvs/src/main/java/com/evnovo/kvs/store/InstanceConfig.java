/*
 * Holds the settings for one store instance: directory path, instance number, read-write mode, log
 * size, autoflush, memory mode and per-file memory modes, plus an optional replication log. The
 * setters check the path, the instance number and the read-write mode.
 */
package com.evnovo.kvs.store;

import java.util.HashMap;
import java.util.Map;

public class InstanceConfig {

	
	public static final String RW="rw";
	public static final String RWD="rwd";
	
	
	
	private boolean autoflush=true;

	private int log_size=128;
	
	private String path;

	/**
	 * Also the key under which Datastore caches the instance.
	 */
	private int n=0;
	
	
	private String wr_mode=RW;
	
	
	/**
	 * Defaults to 1, the same value as MModeType.MMODE_FILE.
	 */
	private int mmode=1;
	
	private Map<String, Integer> mmode_files=new HashMap<String, Integer>();
	
	
	public ReplicationLog replication_log;

	
	
	public InstanceConfig(){
	}
	
	
	public InstanceConfig(String path, int n){
		this.set_path(path);
		this.set_instance(n);
		
	}
	
	public InstanceConfig(String path, int n, String rw_mode){
		this.set_path(path);
		this.set_instance(n);
		this.set_rw_mode(rw_mode);
	}
	
	

	
	public void set_rw_mode(String rw_mode) {
		if(RW.equals(rw_mode)) {
			wr_mode=RW;
		}else if(RWD.equals(rw_mode)) {
			wr_mode=RWD;
		}else {
			// Only rw and rwd are accepted; on failure the previous mode is kept.
			throw new RuntimeException("illegal rw mode");
		}
	}
	
	public String get_rw_mode() {
		return wr_mode;
	}
	

	
	public void set_path(String path){
		if(path==null){
			throw new RuntimeException("path cannot be null");
		}
		// Adds a trailing slash when the path ends in neither separator, e.g. "data" becomes
		// "data/", while a path ending in a backslash is kept as is.
		if(!(path.endsWith("/") || path.endsWith("\\"))){
			path+="/";
		}		
		this.path=path;
	}
	
	
	
	
	
	public String get_path(){
		return this.path;
	}
	

	public void set_instance(int n){
		// Accepts 0 to 999 inclusive.
		if(n<0 || n>999){
			throw new RuntimeException("(n < 0 || n > 999)");
		}
		this.n=n;
		
	}
	
	
	
	
	
	public int get_n(){
		return this.n;
	}



	
	public void set_log_size(int log_size){
		this.log_size=log_size;
	}
	
	public int get_log_size(){
		return log_size;
	}
	
	
	
	public void set_autoflush(boolean autoflush){
		this.autoflush=autoflush;
	}
	

	
	
	public boolean get_autoflush(){
		return autoflush;
	}
	
	
	
	public void set_mmode(int mode){
		this.mmode=mode;
	}
	
	
	public int get_mmode(){
		return this.mmode;
	}
	
	
	public void set_mmode(String file, int mode) {
		mmode_files.put(file, mode);
	}
	
	/**
	 * Returns null for a file with no per-file mode set.
	 */
	public Integer get_mmode(String file) {
		return mmode_files.get(file);
	}
	
}
