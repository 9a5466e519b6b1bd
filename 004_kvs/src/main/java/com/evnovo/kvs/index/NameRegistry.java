/*
 * Maps names and short ids both ways and lists all names.
 */
package com.evnovo.kvs.index;

public interface NameRegistry {
  String lookupName(int id);

  short lookupId(String name);

  String[] listNames();
}
