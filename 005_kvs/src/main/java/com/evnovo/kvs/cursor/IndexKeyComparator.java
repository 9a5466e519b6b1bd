/*
 * Orders index keys first by column property values, then by name id, kind and parent path, which
 * sit in the three value offsets. Keys that hold only an entity pointer are first filled through
 * IndexColumns, which reads from storage. Comparison stops at the first field that differs.
 */
package com.evnovo.kvs.cursor;

import com.evnovo.kvs.key.AKey;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.key.VKey;
import com.evnovo.kvs.store.PropertyValueComparator;
import com.evnovo.kvs.store.ValueOffset;

import java.io.IOException;

public final class IndexKeyComparator extends KeyComparator {

	IndexColumns columns;
	PropertyValueComparator comp;
	
	public IndexKeyComparator(IndexColumns columns) { 
		this.columns = columns;
		comp = new PropertyValueComparator();
	}

	private int compareKeys(AKey o1, AKey o2) {
		if(o1 instanceof VKey)
			throw new RuntimeException("compare (o1 instanceof VKey)");

		int comp = 0;
		try {
			IdxKey k1 = (IdxKey)o1;
			IdxKey k2 = (IdxKey)o2;

            // in lazy mode keys are loaded only when property values are missing
            if(columns.lazy) {
                if(k1.pv == null && k1.ptr_entity != -1) loadKey(k1);
                if(k2.pv == null && k2.ptr_entity != -1) loadKey(k2);
            } else {
                // Otherwise a key is loaded whenever its offsets are missing, which also fills its
                // property values.
                if(k1.vo == null && k1.ptr_entity != -1) loadKey(k1);
                if(k2.vo == null && k2.ptr_entity != -1) loadKey(k2);
            }

			if(!(k1.vo == null && k2.pv == null)) {}
			else throw new RuntimeException("(k1.vo == null && k2.vo == null)");

			if(k1.vo == null || !(k1.vo.length != 1 && k1.vo.length != 3)) {}
			else throw new RuntimeException("(k1.vo.length != 1 || k1.vo.length != 3)");
			
			if(k2.vo == null || !(k2.vo.length != 1 && k2.vo.length != 3)) {}
			else throw new RuntimeException("(k2.vo.length != 1 || k2.vo.length != 3)");

			if(k1.pv == null || k2.pv == null) { }
			else {
				
				if (k1.pv.length != 0)
					; else 
					throw new RuntimeException("k1.pv.length == 0)");
				if (k2.pv.length != 0)
					; else 
					throw new RuntimeException("k1.pv.length == 0)");

				// Values are compared pairwise up to the shorter array, and the first nonzero
				// result decides; keys whose shared columns match tie here even if one key has
				// more columns.
				int pvsize = k1.pv.length < k2.pv.length ? k1.pv.length : k2.pv.length;  
				for(int i = 0; i<pvsize; i++ ) {
					comp = this.comp.compare(k1.pv[i], k2.pv[i]);
					if(comp != 0) break;
				}
			}
			
			// Offsets break ties only when both keys have them.
			if(k1.vo != null && k2.vo != null) {
				if(comp == 0) {
					ValueOffset vof1 = k1.vo[0];
					ValueOffset vof2 = k2.vo[0];
					
					// Equal offsets, neither -1, point at the same stored value, so reading it is
					// skipped; -1 on either side forces a read.
					boolean empty = sameOffset(vof1, vof2);
					if(!empty) {
						Object o_name_id_1 = vof1.get_value();
						Object o_name_id_2 = vof2.get_value();
						if (o_name_id_1 != null)
							;
						else
							throw new RuntimeException("(o_name_id_1 == null)");
						if (o_name_id_2 != null)
							;
						else
							throw new RuntimeException("(o_name_id_2 == null)");
						
						// Two strings compare lexically, two Longs compare numerically, and a Long
						// name id sorts before a String one: ids 7L and "a" give -1.
						if(o_name_id_1 instanceof String && o_name_id_2 instanceof String) {
							comp = compareValues(o_name_id_1, o_name_id_2);
						}

						if(o_name_id_1 instanceof Long && o_name_id_2 instanceof String)
							comp = -1;
						else if(o_name_id_1 instanceof String && o_name_id_2 instanceof Long)
							comp = 1;
						else if(o_name_id_1 instanceof Long) {
							Long name_id_1 = (Long)o_name_id_1;
							Long name_id_2 = (Long)o_name_id_2;
							
							if (name_id_1 == null && name_id_2 == null)
								comp = 0;
							else
								comp = name_id_1.compareTo(name_id_2);
						}
					}
				}

				if(comp == 0) {
					// The kind slot is compared only when both arrays have at least two entries.
					int vo_size = k1.vo.length < k2.vo.length ? k1.vo.length : k2.vo.length;  
					if(vo_size > 1) {
						ValueOffset vof1 = k1.vo[1];
						ValueOffset vof2 = k2.vo[1];
						boolean empty = sameOffset(vof1, vof2);
						if(!empty) {
							Object o_vo1 = vof1.get_value();
							Object o_vo2 = vof2.get_value();

							comp = compareValues(o_vo1, o_vo2);
						}
					}
				}
				
				if(comp == 0) {
					int vo_size = k1.vo.length < k2.vo.length ? k1.vo.length : k2.vo.length;  
					
					// The parent path may be missing on either side; compareValues sorts null
					// first, so a key with no parent comes before one with a parent.
					if(vo_size > 2) {
						ValueOffset vof1 = k1.vo[2];
						ValueOffset vof2 = k2.vo[2];
						boolean empty = false;
						if(vof1 != null && vof2 != null)
							empty = sameOffset(vof1, vof2);
						
						if(!empty) {
							Object o_vo1 = null;
							Object o_vo2 = null;
							if(vof1 != null)
								o_vo1 = vof1.get_value();
							
							if(vof2 != null)
								o_vo2 = vof2.get_value();

							comp = compareValues(o_vo1, o_vo2);
						}
					}

				}
				
			} else {
			    // Without offsets on both sides, a tie is accepted in lazy mode and is an error
			    // otherwise.
			    if(columns.lazy) {
			    } else {
			        if (comp == 0) {
                        System.out.println("comp: " + comp);
                        throw new RuntimeException("(comp == 0)");
                    }
                }
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException("cannot read value", e);
		}

		return comp;
	}

	/**
	 * True only when both offsets are set, that is not -1, and are equal.
	 */
	private static boolean sameOffset(ValueOffset vof1, ValueOffset vof2) {
		boolean empty;
		if(vof1.get_offset() == -1 || vof2.get_offset() == -1) 
			empty = false;
		else 
			empty = vof1.get_offset() == vof2.get_offset();
		return empty;
	}
	
	/**
	 * Null sorts first and two nulls are equal; non-null values must be Strings.
	 */
	private static int compareValues(Object o1, Object o2) {
		if(o1 == null && o2 == null) return 0;
		
		if(o1 == null)
			return -1;
		else if(o2 == null)
			return 1;
		
		return ((String)o1).compareTo((String)o2);
	}
	
	/**
	 * Read failures are wrapped unchecked so that compare keeps the Comparator signature.
	 */
	private void loadKey(IdxKey key) {
		try {
			columns.fillKey(key);
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException("cannot read id");
		}
	}

	@Override
	public final int compare(AKey o1, AKey o2) {
		return compareKeys(o1, o2);
	}

}
