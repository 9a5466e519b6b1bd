/*
 * Locates a datastore directory from the instance config and inspects its root bucket file, the
 * same name LocalStore opens as its root bucket, checking that it exists or reading its stored
 * version.
 */
package com.evnovo.kvs.ds.local;

import com.evnovo.kvs.datastore.DatastorePath;
import com.evnovo.kvs.io.FileChannelFile;
import com.evnovo.parcer.TDataParcer;
import com.evnovo.kvs.store.InstanceConfig;

import java.io.File;
import java.io.IOException;

public final class StoreHeaderFile
{
	public InstanceConfig config;
	public String path=null;
	public StoreHeaderFile(InstanceConfig config) throws IOException
	{
		this.config=config;
		
		this.path=DatastorePath.datastorePath(config.get_path(),config.get_n());
	}
	public final boolean exists2() throws IOException
	{
		String name=(new StringBuilder(String.valueOf(path))).append("b_3f28cb71574d0").toString();
		return (new File(name)).exists();
	}
	public final int readVersion()	throws IOException
	{
		String name=(new StringBuilder(String.valueOf(path))).append("b_3f28cb71574d0").toString();
		FileChannelFile reader=new FileChannelFile(name, "rw");
		// Fifty bytes covers the version short at offset 0x30, bytes 48 and 49, the same offset
		// Bucket reads its header version from.
		byte[] buf=new byte[50];
		reader.read(buf);
		TDataParcer tmp;
		(tmp=TDataParcer.create_reader(buf)).set_mark(0x30);
		short version=tmp.read_short();
		reader.close();
		return version;
	}
	
}
