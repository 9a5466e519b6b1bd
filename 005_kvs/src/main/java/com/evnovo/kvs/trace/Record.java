/*
 * Empty base type for trace records; it declares no members.
 */
package com.evnovo.kvs.trace;

public abstract class Record {}
