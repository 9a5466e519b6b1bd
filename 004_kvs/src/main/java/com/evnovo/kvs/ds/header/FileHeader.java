/*
 * Inspects and seeds the files of a store directory whose base path is built from the config's
 * path and number. It checks whether the primary file "b_0000" and the log "loga" exist, reads a
 * two-byte version from a fixed offset in each, and reports the log's size. It also writes
 * BlockFactory's default store name at offset 0 of the primary or the root bucket file. Every
 * method opens its own FileStorage and closes it before returning.
 */
package com.evnovo.kvs.ds.header;

import com.evnovo.kvs.block.BlockFactory;
import com.evnovo.kvs.codec.ByteStream;
import com.evnovo.kvs.datastore.DatastorePaths;
import com.evnovo.kvs.storage.file.FileStorage;
import com.evnovo.kvs.store.InstanceConfig;

import java.io.File;
import java.io.IOException;

public class FileHeader{
	
	// Bucket
	private static final String PRIMARY_FILE_NAME = "b_0000"; 

	// Root bucket of a kvs 1.0.5 store, where 1.0.5 reads the store version
   private static final String ROOT_BUCKET_FILE_NAME = "b_3f28cb71574d0"; 
	
	public String basePath = null;
	public InstanceConfig config;

	public FileHeader(InstanceConfig config) throws IOException {
		this.config = config;
		basePath = DatastorePaths.buildDataPath(config.get_path(), config.get_n());
	}
	
	/**
	 * Only checks existence; an empty file still counts.
	 */
	public boolean hasPrimaryFile() throws IOException {	
		boolean exists = (new File(basePath + PRIMARY_FILE_NAME)).exists();
		return exists;
	}

	public boolean hasLogFile() throws IOException {
		boolean exists = (new File(basePath + "loga")).exists();
		return exists;
	}

	/**
	 * Reads the first 50 bytes so the short at offset 48, bytes 48 and 49, is covered.
	 */
	public int readPrimaryVersion() throws IOException {
		FileStorage file = new FileStorage(basePath + PRIMARY_FILE_NAME, "r");
		byte[] data = new byte[50];
		file.readInto(data);
		ByteStream stream = ByteStream.wrap(data);
		stream.setPos(48);
		short version = stream.readShort();
		file.close();
		return version;
	}

	/**
	 * Reads a 128-byte header and takes the short at offset 32.
	 */
	public int readLogVersion() throws IOException {
		FileStorage file = new FileStorage(basePath + "loga", "r");
		byte[] data = new byte[128];
		file.readInto(data);
		ByteStream stream = ByteStream.wrap(data);
		stream.setPos(32);
		short version = stream.readShort();
		file.close();
		return version;
	}

	public boolean isLogFull() throws IOException {
		// True only when the log is exactly 128 bytes long; any other length, larger or smaller,
		// gives false.
		if(128L == getLogSize()) {
			return true;
		}
		return false;
	}

	/**
	 * The -1 start is overwritten by the file length, which is returned as is.
	 */
	public long getLogSize() throws IOException {
		long size = -1;
		FileStorage file = new FileStorage(basePath + "loga", "r");
		size = file.length();
		file.close();
		return size;
	}

	public void initPrimaryFile() throws IOException {
		FileStorage file = new FileStorage(basePath + PRIMARY_FILE_NAME, "rw");
		byte[] blockType = BlockFactory.defaultStoreName();
		file.seek(0);
		file.write(blockType);
		file.close();
	}

	public void initRootBucketFile() throws IOException {
		FileStorage file = new FileStorage(basePath + ROOT_BUCKET_FILE_NAME, "rw");
		byte[] bytes = BlockFactory.defaultStoreName();
		file.seek(0);
		file.write(bytes);
		file.close();
	}
	
}
