/*
 * Snapshots the source datastore's common and root pointer tables into temporary files when
 * constructed, and exposes each snapshot as a PointerTable for use while a copy runs. Each
 * temporary path is the matching destination table's path plus an underscore and a fixed suffix.
 * The source table's file is copied byte for byte to that path, opened through the source
 * datastore, and wrapped in a PairPtrTable for common or a SinglePtrTable for root. finish() must
 * be called after use to close both tables and delete both temporary files.
 */
package com.evnovo.kvs.copy;

import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.datastore.PointerTable;
import com.evnovo.kvs.ds.ptrtable.PairPtrTable;
import com.evnovo.kvs.ds.ptrtable.SinglePtrTable;
import com.evnovo.kvs.storage.DataFile;
import com.evnovo.kvs.store.DatastoreException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class CopySession {
	/**
	 * For example, a destination common table at "/d/common" gives the temporary file
	 * "/d/common_tmp_ptable_common".
	 */
	public static final String COMMON_TABLE_SUFFIX = "tmp_ptable_common";
	private Datastore2 srcDatastore;
	private Datastore2 dstDatastore;
	/**
	 * Public snapshot of the source common table, read by callers during the copy and closed by
	 * finish().
	 */
	public PointerTable commonState;
	public PointerTable rootState;
	private String commonTmpPath;
	private String rootTmpPath;
	private String mode = "rw";
	public static final String ROOT_TABLE_SUFFIX = "tmp_ptable_root";
	
	/**
	 * The common table is copied before the root table; any IOException from either is rethrown as
	 * the unchecked DatastoreException.
	 */
	public CopySession(Datastore2 srcDs, Datastore2 dstDs){
		try {
			srcDatastore = srcDs;
			dstDatastore = dstDs;
			
			// Copy existing
			copyCommonFile();
			copyRootFile();
		} catch (IOException e1) {
			throw new DatastoreException(e1);
		}
	}
	
	private void createCommonTable() throws IOException{
		String ptable_name = srcDatastore.tableStore.getCommonBucket().pointerTable.getPath();
		System.out.println("ptable_name: "+ptable_name);
		long size = srcDatastore.tableStore.getCommonBucket().pointerTable.getStorage().size();
		
		String srcName = dstDatastore.tableStore.getCommonBucket().pointerTable.getPath();
		this.commonTmpPath = srcName + "_" + COMMON_TABLE_SUFFIX;
		DataFile file = srcDatastore.openDataFile( this.commonTmpPath );
		file.truncate(size);
		PairPtrTable table = new PairPtrTable(file);
		
		commonState = new PointerTable( table );
	}
	
	private void createRootTable() throws IOException{
		String ptable_name = srcDatastore.tableStore.getRootBucket().pointerTable.getPath();
		
		
		System.out.println("ptable_name: "+ptable_name);
		
		String srcName = dstDatastore.tableStore.getRootBucket().pointerTable.getPath();
		
		this.rootTmpPath = srcName + "_" + ROOT_TABLE_SUFFIX;
		long size = srcDatastore.tableStore.getRootBucket().pointerTable.getStorage().size();
		
		DataFile file = srcDatastore.openDataFile( this.rootTmpPath );
		file.truncate(size);
		SinglePtrTable ptable = new SinglePtrTable(file); 
		
		rootState = new PointerTable( ptable );
	}

	/**
	 * commonTmpPath is stored before the copy so that finish() knows which file to delete.
	 */
	private void copyCommonFile() throws IOException {
		String ptable_name = srcDatastore.tableStore.getCommonBucket().pointerTable.getPath();
		System.out.println("ptable_name: "+ptable_name);
		String srcName = dstDatastore.tableStore.getCommonBucket().pointerTable.getPath();
		this.commonTmpPath = srcName + "_" + COMMON_TABLE_SUFFIX;
		copyFile(ptable_name, this.commonTmpPath );

		DataFile file = srcDatastore.openDataFile( this.commonTmpPath );
		PairPtrTable ptable = new PairPtrTable(file);
		commonState = new PointerTable(ptable);
	}
	
	/**
	 * Same steps as copyCommonFile, but for the root bucket, wrapped as a single-pointer table.
	 */
	private void copyRootFile() throws IOException {
		String ptable_name = srcDatastore.tableStore.getRootBucket().pointerTable.getPath();
		System.out.println("ptable_name: "+ptable_name);
		
		String srcName = dstDatastore.tableStore.getRootBucket().pointerTable.getPath();
		this.rootTmpPath = srcName + "_" + ROOT_TABLE_SUFFIX;
		
		copyFile(ptable_name, this.rootTmpPath );
		
		DataFile file = srcDatastore.openDataFile( this.rootTmpPath );
		SinglePtrTable ptable = new SinglePtrTable(file);
		rootState = new PointerTable(ptable);
	}
	
	
	/**
	 * REPLACE_EXISTING overwrites a file left at the temporary path by an earlier session; a
	 * missing source file raises IOException.
	 */
	private void copyFile(String srcName, String dstName) throws IOException {
		File source      = new File( srcName );
		File tempFile = new File(dstName);

		Path sourcePath  = source.toPath();
		Path tempPath = tempFile.toPath();

		Files.copy( sourcePath, tempPath,
				      StandardCopyOption.REPLACE_EXISTING );
	}
	
	/**
	 * Closes both tables before deleting so their files are released first; File.delete reports
	 * failure only through a boolean, which is not checked here.
	 */
	public void finish() throws IOException {
		commonState.close();
		rootState.close();
		
		File f1 = new File(this.commonTmpPath);
		File f2 = new File(this.rootTmpPath);
		
		System.out.println("delete tmp files");
		System.out.println(this.commonTmpPath);
		System.out.println(this.rootTmpPath);
		
		f1.delete();
		f2.delete();
	}
	
}
