/*
 * Node header whose flags pack the size in bits 0-21, the kind in bits 22-24 and the type in bits
 * 25-31.
 */
package com.evnovo.kvs.records;

public final class NodeInfo
{
	public long ptr;
	public long prev = -1;
	public long next = -1;
	public short size = 0;
	public long length;
	public int flags = 0;
	
	/**
	 * Fields are ORed in without masking, so size must fit 22 bits and kind 3 bits, or they spill
	 * into the next field. For example, setFlags(5, 1, 100) gives 171966564, from which typeOf
	 * returns 5, idOf returns 1 and sizeOf returns 100.
	 */
	public final void setFlags(int type, int kind, int size){
		this.flags = size;
		this.flags |= (type << 25); // type in bits 25-31
		this.flags |= (kind << 22); // info id in bits 22-24
	}

	public static int sizeOf(int flags){
		return flags & SIZE_MASK;
	}
	
	public static int typeOf(int flags){
		// The unsigned shift keeps the result non-negative when type sets bit 31.
		return (flags & TYPE_MASK) >>> 25;
	}
	
	public static int idOf(int flags){
		return (flags & INFO_ID_MASK) >>> 22;
	}
	
	// bits 0-21
	public static int SIZE_MASK = 4194303;
	
	// bits 25-31
	public static int TYPE_MASK = -33554432;
	
	// bits 22-24
	public static int INFO_ID_MASK = 29360128;
	
	public static int KIND_DEFAULT = 0;
	
	public static int KIND_FIRST = 1;
	public static int INFO_ID_GZIP = 2;
	
	
}
