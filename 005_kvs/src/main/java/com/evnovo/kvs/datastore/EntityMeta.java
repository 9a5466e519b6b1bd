/*
 * Plain holder for an entity's primary key, property values, index keys and auto-index flag; every
 * field starts null or false.
 */
package com.evnovo.kvs.datastore;

import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.store.PropertyValue;

import java.util.Map;

public final class EntityMeta {
    public IdxKey primaryKey = null;
    public Map<String, PropertyValue> properties = null;
    public IdxKey[] indexes = null;
    public IdxKey[] propertyIndexes = null;
    public boolean autoIndex = false;
}
