package com.evnovo.kvs.copy;

import com.evnovo.kvs.ds.Datastore2;
import com.evnovo.kvs.ds.PointerMap;
import com.evnovo.kvs.ds.pointer.PageStore;
import com.evnovo.kvs.ds.pointer.PointerTable;
import com.evnovo.kvs.file.DsFile;
import com.evnovo.kvs.store.DatastoreException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class TempPtableManager {
	public static final String COMMON_TABLE_SUFFIX = "tmp_ptable_common";
	private Datastore2 srcDatastore;
	private Datastore2 dstDatastore;
	public PointerMap commonTable;
	public PointerMap rootTable;
	private String commonTmpPath;
	private String rootTmpPath;
	private String mode = "rw";
	public static final String ROOT_TABLE_SUFFIX = "tmp_ptable_root";
	
	public TempPtableManager(Datastore2 srcDs, Datastore2 dstDs){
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
		String ptable_name = srcDatastore.tableManager.getCommonController().pointerMap.getName();
		System.out.println("ptable_name: "+ptable_name);
		long size = srcDatastore.tableManager.getCommonController().pointerMap.getTable().getSize();
		
		String srcName = dstDatastore.tableManager.getCommonController().pointerMap.getName();
		this.commonTmpPath = srcName + "_" + COMMON_TABLE_SUFFIX;
		DsFile file = srcDatastore.openFile( this.commonTmpPath );
		file.setSize(size);
		PointerTable table = new PointerTable(file);
		
		commonTable = new PointerMap( table );
	}
	
	private void createRootTable() throws IOException{
		String ptable_name = srcDatastore.tableManager.getRootController().pointerMap.getName();
		
		
		System.out.println("ptable_name: "+ptable_name);
		
		String srcName = dstDatastore.tableManager.getRootController().pointerMap.getName();
		
		this.rootTmpPath = srcName + "_" + ROOT_TABLE_SUFFIX;
		long size = srcDatastore.tableManager.getRootController().pointerMap.getTable().getSize();
		
		DsFile file = srcDatastore.openFile( this.rootTmpPath );
		file.setSize(size);
		PageStore ptable = new PageStore(file); 
		
		rootTable = new PointerMap( ptable );
	}

	private void copyCommonFile() throws IOException {
		String ptable_name = srcDatastore.tableManager.getCommonController().pointerMap.getName();
		System.out.println("ptable_name: "+ptable_name);
		String srcName = dstDatastore.tableManager.getCommonController().pointerMap.getName();
		this.commonTmpPath = srcName + "_" + COMMON_TABLE_SUFFIX;
		copyFile(ptable_name, this.commonTmpPath );

		DsFile file = srcDatastore.openFile( this.commonTmpPath );
		PointerTable ptable = new PointerTable(file);
		commonTable = new PointerMap(ptable);
	}
	
	private void copyRootFile() throws IOException {
		String ptable_name = srcDatastore.tableManager.getRootController().pointerMap.getName();
		System.out.println("ptable_name: "+ptable_name);
		
		String srcName = dstDatastore.tableManager.getRootController().pointerMap.getName();
		this.rootTmpPath = srcName + "_" + ROOT_TABLE_SUFFIX;
		
		copyFile(ptable_name, this.rootTmpPath );
		
		DsFile file = srcDatastore.openFile( this.rootTmpPath );
		PageStore ptable = new PageStore(file);
		rootTable = new PointerMap(ptable);
	}
	
	
	private void copyFile(String srcName, String dstName) throws IOException {
		File source      = new File( srcName );
		File tempFile = new File(dstName);

		Path sourcePath  = source.toPath();
		Path tempPath = tempFile.toPath();

		Files.copy( sourcePath, tempPath,
				      StandardCopyOption.REPLACE_EXISTING );
	}
	
	public void deleteTempFiles() throws IOException {
		commonTable.close();
		rootTable.close();
		
		File f1 = new File(this.commonTmpPath);
		File f2 = new File(this.rootTmpPath);
		
		System.out.println("delete tmp files");
		System.out.println(this.commonTmpPath);
		System.out.println(this.rootTmpPath);
		
		f1.delete();
		f2.delete();
	}
	
}
