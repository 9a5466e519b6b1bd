/*
 * Holds the settings for one store instance. These are a directory path that always ends in a
 * separator, an instance number from 0 to 999, a write mode of "rw" or "rwd", a log size, an
 * autoflush flag, and a default mmode with per-datastore-name overrides. The path and number
 * constructors go through the validating setters, so their checks apply there too. The no-argument
 * constructor leaves path null.
 */
package com.evnovo.kvs.store;

import java.util.HashMap;
import java.util.Map;

public class InstanceConfig {
	public final static String RW = "rw";
	public final static String RWD = "rwd";
	private boolean autoflush = true;
	private int log_size = 128;
	private String path;
	private int n = 0;
	
	public ReplicationLog replication_log;
	
	/**
	 * Starts as RWD; set_rw_mode only ever replaces it with one of the two constant values.
	 */
	private String wr_mode = RWD;
	
	private int mmode = 1;
	/**
	 * Per-name overrides; get_mmode(String) returns null for a name never set rather than falling
	 * back to mmode.
	 */
	private Map<String, Integer> mmode_files = new HashMap();

	
	public InstanceConfig(){
	}
	
	public InstanceConfig(String path, int n){
		set_path(path);
		set_instance(n);
	}
	
	public InstanceConfig(String path, int n, String rw_mode){
		set_path(path);
		set_instance(n);
		set_rw_mode(rw_mode);
	}
	
	public void set_rw_mode(String mode){
		if("rw".equals(mode) || "rwd".equals(mode))
			wr_mode = mode;
		else throw new RuntimeException("illegal rw mode");
	}
	
	public String get_rw_mode(){
		return wr_mode;
	}
	
	public void set_path(String path){
		if(path == null)
			throw new RuntimeException("path cannot be null");
		
		// For example "data" becomes "data/", while "data/" and "data\\" are kept unchanged.
		if(!path.endsWith("/") && !path.endsWith("\\")){
			path += "/";
		}

		this.path = path;
	}
	
	public String get_path(){
		return path;
	}
	
	public void set_instance(int n){
		// Both bounds are inclusive: 0 and 999 pass, while -1 and 1000 throw.
		if(n < 0 || n > 999)
			throw new RuntimeException("(n < 0 || n > 999)");
		
		this.n = n;

	}
	
	public int get_n(){
		return n;
	}
	
	public void set_log_size(int l){
		this.log_size = l;
	}
	
	public int get_log_size(){
		return log_size;
	}

	public void set_autoflush(boolean f){
		autoflush = f;
	}

	public boolean get_autoflush(){
		return autoflush;
	}
	
	public void set_mmode(int mmode) {
		this.mmode = mmode;
	}
	
	public int get_mmode() {
		return this.mmode;
	}
	
	public void set_mmode(String ds_name, int mmode) {
		mmode_files.put(ds_name, mmode);
	}
	
	public Integer get_mmode(String ds_name) {
		return mmode_files.get(ds_name);
	}

}
