/*
 * Holds a size, a version and a property map, which start at zero or empty.
 */
package com.evnovo.kvs.stats;

public final class Stats {

  PropertyMap properties = new PropertyMap();
  public int size = 0;
  public int version = 0;

  public Stats() {

  }

}
