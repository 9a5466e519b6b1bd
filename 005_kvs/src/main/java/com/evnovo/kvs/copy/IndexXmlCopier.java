/*
 * Its constructor copies indexes.xml from the source datastore directory to the target, replacing
 * any existing file there.
 */
package com.evnovo.kvs.copy;

import com.evnovo.kvs.datastore.Datastore2;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class IndexXmlCopier {
	
	private Datastore2 sourceDs;
	private Datastore2 targetDs;
	
	/**
	 * The file name is appended with no separator, so each datastorePath must already end with
	 * one; if the source file is missing, Files.copy throws.
	 */
	public IndexXmlCopier(Datastore2 datastore1, Datastore2 datastore2) 
			throws IOException 
	{

		this.sourceDs = datastore1;
		this.targetDs = datastore2;
		
		
		String xmlFileSrc = this.sourceDs.datastorePath + "indexes.xml";
		String xmlFileTarget =  this.targetDs.datastorePath + "indexes.xml";
		
		System.out.println("copy xml: " + xmlFileTarget);
		
		File oldFile = new File(xmlFileSrc);
		File newFile = new File(xmlFileTarget);
		Files.copy(oldFile.toPath(), newFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

		
	}
	
}
