/*
 * Declares a store opener whose constructor does nothing.
 */
package com.evnovo.kvs.ds.local;

import com.evnovo.kvs.datastore.DataStoreException;

import java.io.IOException;

public final class StoreOpener
{
	public StoreOpener()throws IOException,DataStoreException
	{
		
	}
}
