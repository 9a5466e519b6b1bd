/*
 * Holds paging settings for a fetch: a limit, an offset and a chunk size. Instances come only from
 * the static Builder factories, and each factory sets at most one field, leaving the others at
 * zero.
 */
package com.evnovo.kvs.store.query;

public class FetchOptions
{
	public static class Builder
	{
		public static FetchOptions withLimit(int limit)
		{
			FetchOptions fo = new FetchOptions();
			fo.limit = limit;
			return fo;
		}
		public static FetchOptions withOffset(int offset)
		{
			FetchOptions fo = new FetchOptions();
			fo.offset = offset;
			return fo;
		}
		public static FetchOptions withChunkSize(int chunk_size)
		{
			FetchOptions fo = new FetchOptions();
			fo.chunk_size = chunk_size;
			return fo;
		}
		public static FetchOptions withDefaults(int limit)
		{
			FetchOptions fo = new FetchOptions();
			return fo;
		}
		
	}
	
	private int limit;
	private int offset;
	private int chunk_size;

	private FetchOptions()
	{
		
	}
}
