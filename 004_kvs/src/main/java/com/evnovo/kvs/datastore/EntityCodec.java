/*
 * Converts entities to stored records and back, writing through a SyncStorage over one DataFile.
 * An entity is written as a record holding its name or id, kind, ancestor path and one NodePointer
 * header per property. A value of at most 8 bytes is packed into its header. A longer value goes
 * to a separate bucket, and the header keeps that bucket's offset. Records are appended compressed
 * (writeBytes), while buckets are appended plain (writeBucket). On read, properties get only their
 * headers, and each value is decoded on the first getValue call.
 */
package com.evnovo.kvs.datastore;

import com.evnovo.kvs.codec.BigEndianCodec;
import com.evnovo.kvs.codec.ByteStream;
import com.evnovo.kvs.ds.pointer.FlaggedData;
import com.evnovo.kvs.ds.pointer.NodePointer;
import com.evnovo.kvs.ds.pointer.PackedFields;
import com.evnovo.kvs.ds.pointer.Record;
import com.evnovo.kvs.ds.pointer.ValueCodec;
import com.evnovo.kvs.index.NameRegistry;
import com.evnovo.kvs.storage.DataFile;
import com.evnovo.kvs.ds.stats.ReadStats;
import com.evnovo.kvs.store.Entity;
import com.evnovo.kvs.store.Key;
import com.evnovo.kvs.store.KeyFactory;
import com.evnovo.kvs.store.PropertyType;
import com.evnovo.kvs.store.PropertyValue;

import java.util.HashMap;
import java.util.Map;

public class EntityCodec {
    public DataFile dataFile;
    /**
     * All reads and writes go through this wrapper, which serializes them on the underlying
     * BlockStore.
     */
    private SyncStorage codecStorage;

    public EntityCodec(DataFile file) {
        this.dataFile = file;
        codecStorage = new SyncStorage(file);
    }

    /**
     * Reads the record at the offset returned by writeEntity and decodes it. Property values stay
     * undecoded until getValue is called.
     */
    public Entity readEntity(long offset, NameRegistry namers) {
        Record e_data = readRecord(offset);
        final Entity e_obj = decodeEntity(e_data, namers);
        return e_obj;
    }

    /**
     * Compares two header arrays element by element on flags and offset. On the first mismatch it
     * prints both arrays and throws. Arrays of different length throw without printing.
     */
    private void checkHeaders(NodePointer[] pos1, NodePointer[] pos2) {
        if (pos1.length != pos2.length) {
            throw new RuntimeException("(a.length != b.length)");
        }
        for (int i = 0; i < pos1.length; i++) {
            NodePointer a = pos1[i];
            NodePointer b = pos2[i];
            if (a.flags != b.flags) {
                dumpHeaders(pos1);
                dumpHeaders(pos2);
                throw new RuntimeException("(a.info != b.info)");
            }
            if (a.offset != b.offset) {
                dumpHeaders(pos1);
                dumpHeaders(pos2);
                throw new RuntimeException("(a.offset != b.offset)");
            }
        }
        
    }

    private void dumpHeaders(NodePointer[] pos2) {
        for (int i = 0; i < pos2.length; i++) {
            System.out.println(i + " ================================");
            pos2[i].printDebug();
            System.out.println("================================");
        }
    }

    /**
     * Returns the offset of the compressed record. Building the headers can already have written
     * buckets for long values before the record itself is written.
     */
    public long writeEntity(Entity entity, NameRegistry namers) {
        NodePointer[] headers = buildHeaders(entity, namers);
        byte[] entityBytes = encodeEntity(entity, headers);
        return codecStorage.writeBytes(entityBytes);
    }
    
    public long writeRecord(Record e_data) {
        return codecStorage.writeBytes(e_data.toBytes());
    }
    
    /**
     * Reads bytes written by writeBytes. An empty result is rejected rather than decoded.
     */
    public Record readRecord(long entityOffset) {
        byte[] data = codecStorage.readBytes(entityOffset);
        if (data.length == 0) {
            throw new RuntimeException("(e_data.length == 0)");
        }
        return Record.fromBytes(data);
    }
    
    public FlaggedData readBucket(long bucketOffset) {
        return codecStorage.readBucket(bucketOffset);
    }
    
    public void sync() {
        codecStorage.sync();
    }

    private String ancestorPath(Entity entity) {
        Key ancestor = entity.get_key().get_parent();
        return ancestor == null ? null : ancestor.get_path();
    }

    public long writeBucket(FlaggedData entityBucket) {
        return codecStorage.writeBucket(entityBucket);
    }

    /**
     * A key without a name or id is rejected. The ancestor path is null when the key has no
     * parent.
     */
    private byte[] encodeEntity(Entity entity, NodePointer[] headers) {
        Object name_id = entity.get_key().get_name_id();
        String pKind = entity.get_key().get_kind();
        String pAncestor = ancestorPath(entity);
        if (name_id == null) {
            throw new RuntimeException("entity.get_key().get_name_id() == null");
        }
        Record record = new Record(name_id, pKind, pAncestor, headers);
        byte[] entityBytes = record.toBytes();
        return entityBytes;
    }

    /**
     * Rebuilds the key from the name or id and the ancestor path. The string "NULL" as an
     * ancestor, or "null" as a name, is rejected. A String name makes a named entity, and a Long
     * makes a numeric-id entity. Properties get pointers only, and the entity keeps a reference to
     * this codec.
     */
    private Entity decodeEntity(Record record, NameRegistry namers) {
        Object name_id = record.nameId;
        String pKind = record.pKind;
        String pAncestor = record.pAncestor;
        if (pAncestor != null && pAncestor.equals("NULL")) {
            throw new RuntimeException("ancestor.equals(\"NULL\")");
        }
        Key ancestorKey = null;
        if (pAncestor != null) {
            ancestorKey = KeyFactory.key_from_str(pAncestor);
        }
        Entity entity = null;
        if (name_id instanceof String) {
            String sid = (String) name_id;
            if (sid == null) {
                throw new RuntimeException("name_id == null");
            }
            if (sid.equals("null")) {
                throw new RuntimeException("name_id == null");
            }
            entity = new Entity(pKind, sid, ancestorKey);
        } else if (name_id instanceof Long) {
            entity = new Entity(pKind, ((Long) name_id).longValue(), ancestorKey);
        }
        entity.pc.e_store = this;
        HashMap<String, PropertyValue> props = toPropertyMap(record.pData, namers);
        entity.pc.prop_list = props;
        return entity;
    }

    /**
     * An offset of -1 yields null rather than a read.
     */
    private FlaggedData loadBucket(long offset) {
        if (offset == -1) {
            return null;
        }
        return codecStorage.readBucket(offset);
    }

    /**
     * A property that already has a header reuses it unchanged, so its value is not re-encoded or
     * rewritten. Any other property is encoded under its registered name id, and an unregistered
     * name (-1) throws. A header with a type of 0 is rejected either way.
     */
    private NodePointer[] buildHeaders(Entity entity, NameRegistry namers) {
        NodePointer[] info = new NodePointer[entity.pc.prop_list.values().size()];
        int header_index = 0;
        for (Map.Entry<String, PropertyValue> im : entity.get_properties().entrySet()) {
            String pname = im.getKey();
            PropertyValue pv = im.getValue();
            NodePointer po = pv.po;
            if (po != null) {
                if (PackedFields.getType(pv.po.flags) == 0) {
                    throw new RuntimeException("pv.po.type == 0");
                }
            } else {
                short pid = namers.lookupId(pname);
                if (pid == -1) {
                    throw new RuntimeException("name not found EntityHeader.find_index: " + pid + ", name: " + pname);
                }
                po = buildHeader(pv.get_value(), pid);
                if (PackedFields.getType(po.flags) == 0) {
                    throw new RuntimeException("po.type == 0");
                }
            }
            if (PackedFields.getType(po.flags) == 0) {
                throw new RuntimeException("po.type == 0");
            }
            info[header_index++] = po;
        }
        return info;
    }

    /**
     * Encodes the value by its PropertyType. An encoding longer than 8 bytes is written as a
     * FlaggedData bucket, and its offset becomes the header's value. A shorter one is placed
     * left-aligned in 8 bytes and read as a big-endian long: a 3-byte value fills the top 3 bytes,
     * leaving the low 5 zero. In that case the flags record type, length and name id, with bit 31
     * set.
     */
    public NodePointer buildHeader(Object val, int pid) {
        NodePointer po = null;
        long pvalue = -1;
        int flags = 0;
        int type = PropertyType.get_type(val);
        byte[] valueBytes = ValueCodec.encodeValue(val, type);

        // values longer than 8 bytes go to a separate bucket, shorter ones are packed into the pointer
        if (valueBytes.length > 8) {
            flags = PackedFields.packHeaderFlags(type,pid,false,false);
            FlaggedData bucket = new FlaggedData(valueBytes, flags);
            pvalue = writeBucket(bucket);
        } else {
            ByteStream bb = new ByteStream(8);
            bb.writeBytes(valueBytes);
            pvalue = BigEndianCodec.decodeLong(bb.data);
            flags = PackedFields.packHeader(type, valueBytes.length, pid);
            flags = PackedFields.withBit31(flags, true);
        }
        po = new NodePointer(flags, pvalue);
        return po;
    }

    /**
     * Each header's low flag bits give the name id, which the registry maps back to a property
     * name. Only the pointer is set on each PropertyValue.
     */
    private HashMap<String, PropertyValue> toPropertyMap(NodePointer[] pos2, NameRegistry namers) {
        HashMap<String, PropertyValue> pm = new HashMap<String, PropertyValue>();
        for (int i = 0; i < pos2.length; i++) {
            NodePointer po = pos2[i];
            int low = PackedFields.getLowBits(po.flags);
            String pname = namers.lookupName(low);
            PropertyValue pv = new PropertyValue();
            pv.set_offset(po);
            pm.put(pname, pv);
        }
        return pm;
    }

    /**
     * The first call decodes and caches the value on the PropertyValue. Later calls return the
     * cached value.
     */
    public Object getValue(PropertyValue pv) {
        if (!pv.loaded) {
            loadValue(pv);
        }
        return pv.get_value();
    }

    /**
     * Decoding a value twice, or decoding without a header, is treated as an error.
     */
    private void loadValue(PropertyValue pv) {
        if (pv.loaded) {
            throw new RuntimeException("pv already loaded");
        }
        if (pv.po == null) {
            throw new RuntimeException("(pv.po == null)");
        }
        Object val = decodeValue(pv.po);
        pv.set_value(val);
    }

    /**
     * Counts every decode, and counts inline decodes separately. For an inline value, the length
     * comes from the flags, and that many leading bytes of the big-endian long are decoded,
     * reversing buildHeader. Otherwise the bucket at the header's offset is read and decoded.
     */
    public Object decodeValue(NodePointer po) {
        ReadStats.pdataTotalCount++;
        Object val = null;
        if (po.hasValueFlag()) {
            ReadStats.pdataFlatCount++;
            int vlen = PackedFields.getHighType(po.flags);
            byte[] lb = BigEndianCodec.encodeLong(po.offset);
            byte[] vb = new byte[vlen];
            System.arraycopy(lb, 0, vb, 0, vlen);
            val = ValueCodec.decodeValue(PackedFields.getType(po.flags), vb);
        } else {
            FlaggedData bucket = readBucket(po.offset);
            val = ValueCodec.decodeFlagged(bucket);
        }
        return val;
    }

}
