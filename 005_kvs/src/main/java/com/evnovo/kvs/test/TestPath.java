package com.evnovo.kvs.test;

/** Instance numbers of the test datastore (the 001 copy of PrintDatastore opens instance 0). */
public final class TestPath {
	public static final int TEST = 0;
}
