/*
 * Abstract base giving each record a public type byte, which Anchor, ExtendedRecord, Marker and
 * Payload each write as their first byte.
 */
package com.evnovo.kvs.record;

public abstract class Record {
	public byte type;
}
