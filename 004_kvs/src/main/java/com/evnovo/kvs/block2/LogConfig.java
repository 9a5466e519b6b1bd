package com.evnovo.kvs.block2;

// one redo log: its file and the in-memory index of what it holds
public class LogConfig {
	public LogIndex store;
	public RvLogFile logFile;

	public LogConfig(LogIndex store, RvLogFile logFile) {
		this.store = store;
		this.logFile = logFile;
	}
}
