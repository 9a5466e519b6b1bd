/*
 * Defines the property names that every record class uses when converting to and from Entity. Some
 * names are shared by different layouts: R1 holds BlockRecord.blockRef, PnidRecord.ref1 and
 * NodeRecord.parentRef. PNID holds a short in PnidRecord but a byte array of parent pnids in
 * TreeRecord. Renaming a value changes how stored entities are read, so existing rows would no
 * longer match.
 */
package com.evnovo.kvs.index.records;

public interface Columns {
    public static final String blockIdKey = "BID";
    public static final String blockNameKey = "BN";
    public static final String blockTypeKey = "BT";

    public static final String nameIdKey = "NAME_ID";
    public static final String tableIdKey = "TBL_ID";
    public static final String pnrKey = "PNR";

    public static final String indexesKey = "INDEXES";
    public static final String rootsKey = "ROOTS";

    public static final String keyStrKey = "KEY_STR";
    public static final String keyIdKey = "KEY_ID";

    public static final String kindIdKey = "KIND_ID";

    public static final String indexTypeKey = "IDX_TYPE";
    public static final String reserved1Key = "R1";
    public static final String reserved2Key = "R2";

    public static final String parentKeyIdKey = "PRNT_KID";

    public static final String ancestorKey = "ANCESTOR";

    public static final String indexIdKey = "INDEX_ID";
    public static final String indexSetIdKey = "IS_ID";

    public static final String reserved3Key = "R3";
    public static final String reserved4Key = "R4";

    public static final String treeIdKey = "TREE_ID";
    public static final String pnidKey = "PNID";

    public static final String namesKey = "NAMES";

    public static final String kindTableIdKey = "KIND_TID";

    public static final String indexKindKey = "IDX_KIND";
    public static final String indexPermKey = "IDX_PERM";
    public static final String stateKey = "STATE";
    public static final String indexRootKey = "IDX_ROOT";

    public static final String iidKey = "IID";
    public static final String nidKey = "NID";
    public static final String flagsKey = "FL";
    public static final String rpKey = "RP";

}
