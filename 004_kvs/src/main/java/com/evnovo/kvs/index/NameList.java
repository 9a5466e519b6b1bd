/*
 * Holds the property-name records of one name tree, as filled in by NameTreeView.buildNames. It
 * answers name-to-pnid and pnid-to-name lookups by a linear scan over entries; byPnid and maxPnid
 * are stored alongside, but these lookups read only entries.
 */
package com.evnovo.kvs.index;

import com.evnovo.kvs.index.records.PnidRecord;

public class NameList implements NameRegistry {
    public static final int VERSION = 1;
    public short maxPnid = -1;
    public PnidRecord[] entries;
    public PnidRecord[] byPnid;


    /**
     * Returns the pnid of the first entry whose names string equals the argument, or -1 if none
     * matches; entries must be set before this is called.
     */
    @Override
    public short lookupId(String name) {
        for (int i = 0; i < entries.length; i++) {
            if (name.equals(entries[i].names)) {
                return entries[i].pnid;
            }
        }
        return -1;
    }

    @Override
    public String lookupName(int id) {
        for (int i = 0; i < entries.length; i++) {
            if (id == entries[i].pnid) {
                return entries[i].names;
            }
        }
        return null;
    }

    /**
     * Names come back in entries order, which is the order of the key scan that built the list.
     */
    @Override
    public String[] listNames() {
        String[] result = new String[entries.length];
        for (int i = 0; i < entries.length; i++) {
            result[i] = entries[i].names;
        }
        return result;
    }
}
