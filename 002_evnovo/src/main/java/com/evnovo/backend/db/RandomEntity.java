/*
 * Generates random kind descriptions and entities filled with random values for exercising the
 * store. rand_kind picks a random kind name and up to two properties, each with a type code from 1
 * to 8. rand_entity creates an entity with a random name and one value per property from
 * rand_value, where the type code selects the Java type.
 */
package com.evnovo.backend.db;

import com.evnovo.kvs.store.Entity;
import com.evnovo.kvs.store.Key;
import com.evnovo.kvs.store.PropertyValue;

import java.util.Map;
import java.util.Random;

public class RandomEntity {
	// random kind definition
	public static class RKind {
		public String kind;
		public RProperty[] properties;
	}
	
	public static class RProperty {
		public String name;
		public int type;
	}
	
	Random rand = new Random();
	/**
	 * Type codes accepted by rand_value: 1 Byte, 2 Short, 3 Integer, 4 Long, 5 Float, 6 Double, 7
	 * String, 8 byte[].
	 */
	public int[] types = {1, 2, 3, 4, 5, 6, 7, 8};
	public static final int MAX_BYTE_ARRAY_SIZE = 20;
	public static final int MAX_NAME_LEN = 5;
	public static final int MAX_N_PROPERTIES = 3;
	
	public Entity rand_entity(RKind rkind) {
		Entity e = new Entity(rkind.kind, random_name());
		for (int i = 0; i < rkind.properties.length; i++) {
			RProperty p = rkind.properties[i];
			e.set_property(p.name, rand_value(p.type));
		}
		return e;
	}
	
	/**
	 * Same as the other overload, but also passes pk to the Entity constructor.
	 */
	public Entity rand_entity(Key pk, RKind rkind) {
		Entity e = new Entity(rkind.kind, random_name(), pk);
		for (int i = 0; i < rkind.properties.length; i++) {
			RProperty p = rkind.properties[i];
			e.set_property(p.name, rand_value(p.type));
		}		
		return e;
	}
	
	public RKind rand_kind() {
		// nextInt is exclusive, so np is 0, 1 or 2 and never MAX_N_PROPERTIES; a kind can have no
		// properties at all.
		int np = rand.nextInt(RandomEntity.MAX_N_PROPERTIES);
		
		RProperty[] rp = new RProperty[np];
		for (int i=0; i<np; i++) {
			rp[i] = rand_property();
		}
		RKind r = new RKind();
		r.properties = rp;
		r.kind = random_name();
		return r;
	}
	
	public RKind[] rand_kind(int n) {
		RKind[] rkind = new RKind[n];
		for (int i=0; i<n; i++) {
			rkind[i] = rand_kind();
		}
		return rkind;
	}
	
	public RProperty rand_property() {
		RProperty rp = new RProperty();
		rp.name = random_name();
		rp.type = random_type();
		return rp;
	}

	public int random_type() {
		int type = rand.nextInt(types.length);
		return types[type];
	}
	
	public String random_name() {
		StringBuffer b = new StringBuffer();
		
		// The length is 1 to MAX_NAME_LEN, and each char is one of the 26 letters 'A' to 'Z'.
		int len = rand.nextInt(MAX_NAME_LEN) + 1;
		for (int i=0; i<len; i++) {
			char c = (char) (rand.nextInt('Z' - 'A' + 1) + 'A');
			b.append(c);
		}
		
		return b.toString();
	}
	
	public Object rand_value(int type) {
		Object o = null;
		
		if (type == 1) {
			// 0..255 shifted down by 128 covers the full byte range -128..127.
			byte b = (byte) (rand.nextInt(256) - 128);
			o = new Byte(b);
		}
		if (type == 2) {
			// nextInt(65534) gives 0..65533, so after subtracting 32767 the range is
			// -32767..32766.
			short b = (short) (rand.nextInt(65534) - Short.MAX_VALUE);
			o = new Short(b);
		}
		if (type == 3) {
			o = new Integer(rand.nextInt());
		}
		if (type == 4) {
			o = new Long(rand.nextLong());
		}
		if (type == 5) {
			o = new Float(rand.nextFloat());
		}
		if (type == 6) {
			o = new Double(rand.nextDouble());
		}
		if (type == 7) {
			o = new String(random_name());
		}
		if (type == 8) {
			// The length is 0 to 19, and the array stays zero-filled.
			int len = rand.nextInt(MAX_BYTE_ARRAY_SIZE);
			o = new byte[len];
		}
		// Any code outside 1..8 leaves o null and throws.
		if (o==null) {
			throw new RuntimeException("(o == null), type: " + type);
		}
		
		return o;
	}
	
	public static void main(String[] args) {
		RandomEntity r = new RandomEntity();
		RKind rk = r.rand_kind();
		Entity e = r.rand_entity(rk);
		
		Map<String, PropertyValue> properties = e.get_properties();
		properties.forEach((k, v) -> {
			System.out.println("me.getKey(): " + (String)k);
			System.out.println("me.getValue(): " + (Object) v.get_value());
		});
		
	}
}
