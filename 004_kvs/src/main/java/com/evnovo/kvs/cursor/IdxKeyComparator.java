/*
 * Orders index keys first by indexed property values, then by name or id, kind and ancestor.
 * Before comparing, it loads missing entity data through the EntityKeyLoader: in lazy mode a key
 * counts as unloaded when pv is null, otherwise when name_id is null, and keys with ptr_entity -1
 * are never loaded. Property values are decoded by the page source's EntityCodec and compared with
 * KeyComparator2, with each position's sign flipped by the loader's descending mask. MinValue and
 * MaxValue markers sort before and after every other name or kind.
 */
package com.evnovo.kvs.cursor;

import com.evnovo.kvs.datastore.EntityCodec;
import com.evnovo.kvs.ds.stats.ReadStats;
import com.evnovo.kvs.key.AKey;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.key.VKey;
import com.evnovo.kvs.store.PropertyValue;

public class IdxKeyComparator extends KeyComparator {

	public EntityKeyLoader loader;
	private EntityCodec converter;
	private KeyComparator2 valueComparator = new KeyComparator2();

	public IdxKeyComparator(EntityKeyLoader loader) {
		this.loader = loader;
		this.converter = loader.pageSource.datastore;
	}

	public int compareKeys(AKey key1, AKey key2) {
		// Only IdxKey is handled; a VKey on the left side is refused.
		if (key1 instanceof VKey) {
			throw new RuntimeException("compare (o1 instanceof VKey)");
		}
		IdxKey k1 = (IdxKey) key1;
		IdxKey k2 = (IdxKey) key2;
		long t1 = System.nanoTime();
		if (loader.lazyValues) {
			// Lazy mode loads only keys whose property values are still missing.
			if (k1.pv == null && k1.ptr_entity != -1) {
				// lazy load
				this.loadKey(k1);
			}
			if (k2.pv == null && k2.ptr_entity != -1) {
				this.loadKey(k2);
			}
		} else {
			// Eager mode treats a null name_id as a key not yet loaded.
			if (k1.name_id == null && k1.ptr_entity != -1) {
				this.loadKey(k1);
			}
			if (k2.name_id == null && k2.ptr_entity != -1) {
				this.loadKey(k2);
			}
		}
		long t2 = System.nanoTime();
		ReadStats.readKeyTime += (t2 - t1);
		if (!loader.lazyValues) {
			if (k1.name_id == null) {
				throw new RuntimeException("(k1.name_id == null)");
			}
			if (k2.name_id == null) {
				throw new RuntimeException("(k1.name_id == null)");
			}
		}
		if (k1.name_id == null && k2.pv == null) {
			throw new RuntimeException("(k1.vo == null && k2.vo == null)");
		}
		int comp = 0;
		// Values are compared only when both keys have them; otherwise comp stays 0 and the name
		// tiebreak decides.
		if (k1.pv != null && k2.pv != null) {
			int props = k1.pv.length - k2.pv.length;
			if (k1.pv.length == 0) {
				throw new RuntimeException("k1.pv.length == 0)");
			}
			if (k2.pv.length == 0) {
				throw new RuntimeException("k1.pv.length == 0)");
			}
			// Only the shared prefix is compared, so keys with 2 and 3 values compare on their
			// first 2.
			int size = k1.pv.length < k2.pv.length ? k1.pv.length : k2.pv.length;
			for (int j = 0; j < size; j++) {
				comp = comparePropertyValues(k1.pv[j], k2.pv[j]);
				// Example: descendingMask 0b10 flips the sign for j = 1 only, making the second
				// property descending.
				boolean revertIdx = (((loader.descendingMask >> j) & 1) == 1);
				if (revertIdx) {
					comp = -comp;
				}
				// The first differing property decides; later ones are not read.
				if (comp != 0) {
					break;
				}
			}
		}
		if (!loader.lazyValues) {
			if (k1.name_id == null && k1.ptr_entity == -1) {
				throw new RuntimeException("(k1.name_id == null && k1.ptr_entity == -1");
			}
			if (k2.name_id == null && k2.ptr_entity == -1) {
				throw new RuntimeException("(k1.name_id == null && k2.ptr_entity == -1");
			}
		}
		// Entity identity breaks ties only when both names are known.
		if (k1.name_id != null && k2.name_id != null) {
			comp = compareIdxKeys(comp, k1, k2);
		} else {
			// In eager mode, keys without names that tie on values cannot be ordered and are
			// rejected.
			if (!loader.lazyValues) {
				if (comp == 0) {
					System.out.println("comp: " + comp);
					throw new RuntimeException("(comp == 0)");
				}
			}
		}
		return comp;
	}

	private int comparePropertyValues(PropertyValue pv1, PropertyValue pv2) {
		Object v1 = null;
		Object v2 = null;
		if (pv1 != null) {
			v1 = converter.getValue(pv1);
		}
		if (pv2 != null) {
			v2 = converter.getValue(pv2);
		}
		return valueComparator.compare(v1, v2);
	}

	private int compareIdxKeys(int comp, IdxKey k1, IdxKey k2) {
		if (k1.name_id == null) {
			throw new RuntimeException("(k1.name_id == null");
		}
		if (k2.name_id == null) {
			throw new RuntimeException("(k2.name_id == null");
		}
		// Property order takes precedence; name or id decides only when values tie.
		if (comp == 0) {
			comp = compareValues(k1.name_id, k2.name_id);
		}
		// Without kinds on both sides, the name comparison is final.
		if (k1.kind == null || k2.kind == null) {
			return comp;
		}
		if (comp == 0) {
			comp = compareKinds(k1.kind, k2.kind);
		}
		if (comp == 0) {
			// Ancestor paths use the same marker-aware string rule as kinds.
			comp = compareKinds(k1.ancestor, k2.ancestor);
		}
		return comp;
	}

	private int compareValues(Object o_name_id_1, Object o_name_id_2) {
		int comp = 0;
		boolean o1_is_str = o_name_id_1 instanceof String ? true : false;
		boolean o2_is_str = o_name_id_2 instanceof String ? true : false;
		boolean o1_is_long = o_name_id_1 instanceof Long ? true : false;
		boolean o2_is_long = o_name_id_2 instanceof Long ? true : false;
		if (o_name_id_1 == null) {
			throw new RuntimeException("(o_name_id_1 == null)");
		}
		if (o_name_id_2 == null) {
			throw new RuntimeException("(o_name_id_2 == null)");
		}
		int mark1 = 0;
		int mark2 = 0;
		if (o_name_id_1 instanceof com.evnovo.kvs.cursor.KeyComparator2.MinValue) {
			mark1--;
		}
		if (o_name_id_2 instanceof com.evnovo.kvs.cursor.KeyComparator2.MinValue) {
			mark2--;
		}
		if (o_name_id_1 instanceof com.evnovo.kvs.cursor.KeyComparator2.MaxValue) {
			mark1++;
		}
		if (o_name_id_2 instanceof com.evnovo.kvs.cursor.KeyComparator2.MaxValue) {
			mark2++;
		}
		// Markers decide first: MinValue against a Long gives -1 - 0 = -1, MaxValue against
		// MinValue gives 1 - (-1) = 2, two MinValues give 0.
		if (mark1 != 0 || mark2 != 0) {
			return mark1 - mark2;
		}
		if (o1_is_str && o2_is_str) {
			comp = compareStrings(o_name_id_1, o_name_id_2);
		}
		if (o1_is_long && o2_is_long) {
			comp = compareLongs(o_name_id_1, o_name_id_2);
		}
		// Mixed types: every Long id sorts before every String name.
		if (o1_is_long && o2_is_str) {
			comp = -1;
		}
		if (o1_is_str && o2_is_long) {
			comp = 1;
		}
		// Type pairs not matched above leave comp at 0.
		return comp;
	}

	private int compareKinds(Object obj1, Object obj2) {
		int mark1 = 0;
		int mark2 = 0;
		int comp = 0;
		if (obj1 instanceof com.evnovo.kvs.cursor.KeyComparator2.MinValue) {
			mark1--;
		}
		if (obj2 instanceof com.evnovo.kvs.cursor.KeyComparator2.MinValue) {
			mark2--;
		}
		if (obj1 instanceof com.evnovo.kvs.cursor.KeyComparator2.MaxValue) {
			mark1++;
		}
		if (obj2 instanceof com.evnovo.kvs.cursor.KeyComparator2.MaxValue) {
			mark2++;
		}
		if (mark1 != 0 || mark2 != 0) {
			return mark1 - mark2;
		}
		comp = compareStrings(obj1, obj2);
		return comp;
	}

	private int compareStrings(Object obj1, Object obj2) {
		// Null sorts before any string.
		if (obj1 == null && obj2 == null) {
			return 0;
		}
		if (obj1 == null) {
			return -1;
		}
		if (obj2 == null) {
			return 1;
		}
		return ((String) obj1).compareTo((String) obj2);
	}

	private int compareLongs(Object obj1, Object obj2) {
		if (obj1 == null && obj2 == null) {
			return 0;
		}
		return ((Long) obj1).compareTo((Long) obj2);
	}

	private void loadKey(IdxKey key) {
		loader.loadKey(key);
	}

	@Override
	public int compare(AKey arg0, AKey arg1) {
		return this.compareKeys(arg0, arg1);
	}

}
