/*
 * Two-valued setting held in Query's policy1 and policy2.
 */
package com.evnovo.kvs.store.query;

public enum RangePolicy {

  EXCLUSIVE, INCLUSIVE

}
