/*
 * Wraps a public HashMap from property names to values of any type.
 */
package com.evnovo.kvs.stats;

import java.util.HashMap;

public final class PropertyMap {
  
  public HashMap<String, Object> values = new HashMap<String, Object>();
}
