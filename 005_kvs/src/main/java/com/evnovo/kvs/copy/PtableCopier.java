/*
 * Its constructor copies the source datastore's common and root pointer-store files to temporary
 * files named after the target's pointer stores, and opens a read-write StoreHandle on each copy.
 * deleteTmpFiles flushes both handles and then removes the two temporary files, so it must come
 * after all use of commonTable and rootTable.
 */
package com.evnovo.kvs.copy;

import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.datastore.StoreHandle;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class PtableCopier {

	private Datastore2 sourceDs;
	private Datastore2 targetDs;

	private String accessMode;
	
	private String rootTmpPath;
	private String commonTmpPath;
	
	public StoreHandle commonTable;
	public StoreHandle rootTable;

	public PtableCopier(Datastore2 datastore1, Datastore2 datastore2) 
			throws IOException 
	{
		this.accessMode = "rw";

		this.sourceDs = datastore1;
		this.targetDs = datastore2;


		//---------------------------------------
		// init common table 
		//---------------------------------------

		String source_name_3 =
				this.sourceDs.contextManager.commonBucket.pointerStore.name;

		System.out.println("ptable_name: " + source_name_3);

		// The temporary name is the target pointer store's name plus a suffix, so an existing file
		// with that name is overwritten by copyFile.
		String name = 
				this.targetDs.contextManager.commonBucket.pointerStore.name + "_tmp_ptable_common";

		this.commonTmpPath = name;

		copyFile(source_name_3, commonTmpPath);

		this.commonTable =
				new StoreHandle(commonTmpPath, accessMode, 2);


		//---------------------------------------
		// init root table 
		//---------------------------------------

		String ptable_name =
				this.sourceDs.contextManager.rootBucket.pointerStore.name;

		System.out.println("ptable_name: " + ptable_name);

		String ptable_name_copy =
				this.targetDs.contextManager.rootBucket.pointerStore.name + "_tmp_ptable_root";

		this.rootTmpPath = ptable_name_copy;

		copyFile(ptable_name, rootTmpPath);

		this.rootTable = 
				new StoreHandle(rootTmpPath, accessMode, 1);

	}
	
	/**
	 * REPLACE_EXISTING lets an existing file at the new path be overwritten instead of making
	 * Files.copy throw.
	 */
	private static void copyFile(String oldPathName, String newPathName) 
			throws IOException 
	{

		File oldFile = new File(oldPathName);
		File newFile = new File(newPathName);
		Files.copy(oldFile.toPath(), newFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	
	public final void deleteTmpFiles() throws IOException
	{

		// Both stores are flushed before their files are deleted.
		this.commonTable.store.flush();
		this.rootTable.store.flush();
		
		File ptable_root = new File(rootTmpPath); 
		File ptable_common = new File(commonTmpPath); 
		
		System.out.println("delete tmp files");
		System.out.println(commonTmpPath);
		System.out.println(rootTmpPath);

		ptable_common.delete();
		ptable_root.delete();
	}
	
}
