/*
 * Converts property names to short pnids through a NameRegistry and packs pnids into byte arrays
 * with BigEndianCodec, two bytes per id, and back again. It also maps names to their positions in
 * a property list.
 */
package com.evnovo.kvs.ds.index2;

import com.evnovo.kvs.codec.BigEndianCodec;
import com.evnovo.kvs.index.NameRegistry;

import java.util.Collection;

public class PropertyIds {
	/**
	 * Writes each id's two codec bytes in order, so n names give 2n bytes. Unknown names are
	 * encoded as whatever lookupId returns.
	 */
	public byte[] encodeNames(String[] fnames, NameRegistry ctx) {
		byte[] pnames = new byte[fnames.length * 2];
		int j = 0;

		for (int i = 0; i < fnames.length; ++i) {
			byte[] pnid = BigEndianCodec.encodeShort(ctx.lookupId(fnames[i]));
			pnames[j++] = pnid[0];
			pnames[j++] = pnid[1];
		}

		return pnames;
	}

	/**
	 * Order follows the collection's iteration, and any name the registry reports as -1 makes the
	 * whole result null.
	 */
	public static short[] namesToPnids(Collection<String> fnames,
			NameRegistry r) {
		short[] pnids = new short[fnames.size()];
		int j = 0;

		for (String field_name : fnames) {
			short pnid = r.lookupId(field_name);
			if (pnid == -1) {
				return null;
			}
			pnids[j++] = pnid;
		}

		return pnids;
	}

	public static short[] namesToPnidArray(String[] fnames, NameRegistry r) {
		short[] pnids = new short[fnames.length];

		for (int i = 0; i < fnames.length; ++i) {
			short pnid = r.lookupId(fnames[i]);
			if (pnid == -1) {
				return null;
			}
			pnids[i] = pnid;
		}

		return pnids;
	}

	public static short nameToPnid(String name, NameRegistry r) {
		short pnid = r.lookupId(name);
		return pnid;
	}

	public static byte[] pnidsToBytes(short[] pnids) {
		byte[] pnames = new byte[pnids.length * 2];
		int j = 0;

		for (int i = 0; i < pnids.length; ++i) {
			byte[] pnid = BigEndianCodec.encodeShort(pnids[i]);
			pnames[j++] = pnid[0];
			pnames[j++] = pnid[1];
		}

		return pnames;
	}

	/**
	 * Expects an even length, since an odd length throws ArrayIndexOutOfBoundsException on the
	 * last pair.
	 */
	public static short[] bytesToPnids(byte[] pnames) {
		short[] pnids = new short[pnames.length / 2];

		int j = 0;

		for (int i = 0; i < pnames.length; i += 2) {
			byte[] pnid = { pnames[i], pnames[i + 1] };
			pnids[j++] = BigEndianCodec.decodeShort(pnid);
		}

		return pnids;
	}

	/**
	 * Each result is the name's position in properties, or -1 if absent, so {"b","x"} against
	 * {"a","b"} gives {1, -1}.
	 */
	public static short[] indexOfNames(String[] names, String[] properties) {
		short[] pnids = new short[names.length];

		for (int i = 0; i < names.length; ++i) {
			pnids[i] = (short) indexOf(names[i], properties);
		}

		return pnids;
	}

	/**
	 * The break leaves i at the match, while running off the end leaves i equal to the length,
	 * which maps to -1.
	 */
	private static int indexOf(String pname, String[] properties) {
		int i = 0;
		for (i = 0; i < properties.length; ++i) {
			if (pname.equals(properties[i])) {
				break;
			}
		}

		if (i >= properties.length) {
			return -1;
		}

		return i;
	}
}
