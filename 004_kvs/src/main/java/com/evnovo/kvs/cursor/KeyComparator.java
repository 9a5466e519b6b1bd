/*
 * Common base type for comparators over AKey, adding no members.
 */
package com.evnovo.kvs.cursor;

import com.evnovo.kvs.key.AKey;

import java.util.Comparator;

public abstract class KeyComparator implements Comparator<AKey> {

}
