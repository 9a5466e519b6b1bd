/*
 * Converts a tree description to a DSROOT25 entity keyed by the tree id, and back. The parent pnid
 * path is stored as bytes under PNID through PropertyIds.pnidsToBytes and read back through
 * bytesToPnids. TREE_ID and IDX_PERM are Integers, STATE is a Byte and IDX_ROOT is a Long.
 */
package com.evnovo.kvs.index.records;

import com.evnovo.kvs.codec.ByteStream;
import com.evnovo.kvs.ds.index2.PropertyIds;
import com.evnovo.kvs.store.Entity;

public class TreeRecord {

    public int treeId = -1;
    public short[] parentIds;
    public int permission = 0;
    public byte state = -1;
    public long indexRoot = -1;

    /**
     * Escaped because String.split takes a regular expression, in which a bare pipe means
     * alternation.
     */
    private static final String SEPARATOR = "\\|";

    public TreeRecord(int treeId, short[] parentIds, int permission, byte state, long indexRoot) {
        this.treeId = treeId;
        this.parentIds = parentIds;
        this.permission = permission;
        this.state = state;
        this.indexRoot = indexRoot;
    }


    public static TreeRecord fromEntity(Entity entity) {

        int treeId = (Integer)entity.get_property(Columns.treeIdKey);
        short[] path = PropertyIds.bytesToPnids((byte[])entity.get_property(Columns.pnidKey));
        int permission = (Integer)entity.get_property(Columns.indexPermKey);
        byte state = (Byte)entity.get_property(Columns.stateKey);
        long indexRoot = (Long)entity.get_property(Columns.indexRootKey);
        return new TreeRecord(treeId, path, permission, state, indexRoot);
    }


    public Entity toEntity() {
        Entity entity = new Entity("DSROOT25", new Long(treeId));
        byte[] parentNamesString = PropertyIds.pnidsToBytes(this.parentIds);
        entity.set_property(Columns.treeIdKey, treeId);
        entity.set_property(Columns.pnidKey, parentNamesString);
        entity.set_property(Columns.indexPermKey, permission);
        entity.set_property(Columns.stateKey, state);
        entity.set_property(Columns.indexRootKey, indexRoot);

        return entity;
    }


    /**
     * Writes a plain pipe between entries, which split undoes with the escaped SEPARATOR.
     */
    private String join(String[] path) {
        StringBuffer nameBuffer = new StringBuffer();
        for (int i = 0; i < path.length; i++) {
            String pathEntry = path[i];
            if (i > 0) {
                nameBuffer.append("|");
            }
            nameBuffer.append(pathEntry);
        }
        return nameBuffer.toString();
    }

    private static String[] split(String str) {
        String[] pnidStrings = str.split(SEPARATOR);
        return pnidStrings;
    }

    /**
     * Reads an int count followed by that many strings from a ByteStream over the bytes.
     */
    private String[] decodeNames(byte[] encoded) {
        ByteStream byteStream = ByteStream.wrap(encoded);
        int nameCount = byteStream.readInt();
        String[] result = new String[nameCount];
        for (int i = 0; i < result.length; i++) {
            String name = byteStream.readString();
            result[i] = name;
        }

        return result;
    }
}
