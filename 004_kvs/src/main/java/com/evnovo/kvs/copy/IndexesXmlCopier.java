/*
 * Copies indexes.xml from one datastore's data directory to another's as soon as the copier is
 * constructed, overwriting any file already at the destination.
 */
package com.evnovo.kvs.copy;

import com.evnovo.kvs.datastore.Datastore2;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class IndexesXmlCopier {

	private Datastore2 srcDatastore;
	private Datastore2 dstDatastore;

	public IndexesXmlCopier(Datastore2 srcDs, Datastore2 dstDs) throws IOException {
		srcDatastore = srcDs;
		dstDatastore = dstDs;
		
		copyXml();
	}

	private void copyXml() throws IOException {
		// dataPath is joined to the file name with no separator added, so it must already end with
		// one.
		String src  = srcDatastore.dataPath + "indexes.xml";		
		String dst =  dstDatastore.dataPath + "indexes.xml";
		
		System.out.println("copy xml: "+dst);
		copyFile(src, dst );
	}


	private void copyFile(String srcName, String dstName) throws IOException {
		File source      = new File( srcName );
		File tempFile = new File(dstName);

		Path sourcePath  = source.toPath();
		Path tempPath = tempFile.toPath();

		// A missing source raises an IOException that propagates out of the constructor.
		Files.copy( sourcePath, tempPath,
				      StandardCopyOption.REPLACE_EXISTING );
	}


}
