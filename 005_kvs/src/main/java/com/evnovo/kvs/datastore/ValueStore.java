/*
 * Typed value and block storage on top of one ValuesFile. Each value record starts with a 4-byte
 * int header carrying a type code, followed by that type's payload. writeValue picks the code from
 * the Java class and readValue switches on it to rebuild the object, so both sides must keep the
 * same code table. Blocks are serialized FileHeaders appended with appendControl and read back
 * with readRecord. Every method except the constructor locks the ValuesFile, so calls from several
 * threads on one ValueStore run one at a time.
 */
package com.evnovo.kvs.datastore;

import com.evnovo.kvs.ds.file.FileHeader;
import com.evnovo.kvs.ds.file.PageLayout;
import com.evnovo.kvs.ds.file.TaggedRef;
import com.evnovo.kvs.ds.file.ValuesFile;
import com.evnovo.parcer.TDataParcer;
import com.evnovo.kvs.store.PropertyType;

import java.io.IOException;

public final class ValueStore {

    private ValuesFile store;

    public ValueStore(String path, String mode) throws IOException {
        this.store = new ValuesFile(path, mode);
    }

    /**
     * Reads the record at pointer and deserializes it as a FileHeader; an empty record raises an
     * error instead of yielding an empty header.
     */
    public final FileHeader readBlock(long pointer) throws IOException {
        synchronized (store) {
            byte[] bytes = this.store.readRecord(pointer);
            if (bytes.length == 0) {
                throw new RuntimeException("(e_data.length == 0)");
            }
            FileHeader res = new FileHeader();
            res.deserialize(bytes);
            return res;
        }
    }

    /**
     * Returns the pointer appendControl assigns to the new record, which is the value readBlock
     * expects back.
     */
    public final long writeBytes(byte[] bytes) throws IOException {
        synchronized (store) {
            long pointer = this.store.appendControl(bytes);
            return pointer;
        }
    }

    public final TaggedRef readValue(long offset) throws IOException {
        synchronized (store) {
            byte[] item = this.store.readRecord(offset);

            TDataParcer tp = TDataParcer.create_reader(item);
            int val = tp.read_int();
            // the value type is kept in the upper 16 bits of the header
            int type = (val >>> 16);
            Object value = null;

            // The codes are 10 for null with no payload, 1 byte, 2 short, 3 int, 4 long, 5 float,
            // 6 double, 7 string and 8 byte array; any other code throws.
            if (type == 10) {
                value = null;
            } else if (type == 1) {
                value = tp.read_byte();
            } else if (type == 2) {
                value = tp.read_short();
            } else if (type == 3) {
                value = tp.read_int();
            } else if (type == 4) {
                value = tp.read_long();
            } else if (type == 5) {
                value = tp.read_float();
            } else if (type == 6) {
                value = tp.read_double();
            } else if (type == 7) {
                String str = tp.read_string();
                value = str;
            } else if (type == 8) {
                byte[] array = tp.read_byte_array();
                value = array;
            } else {
                throw new RuntimeException("unknown type :" + type);
            }

            // The whole header int, not only the type, goes into the TaggedRef; EntityCodec
            // compares its getFlags() result with 4 and 7.
            return new TaggedRef(value, val);
        }
    }

    public final long writeValue(Object value) throws IOException {
        synchronized (store) {

            byte[] buffer;

            // Null still gets a record holding only the type-10 header, unlike EntityCodec's
            // writeValueOrNull, which stores nothing and returns -1.
            if (value == null) {

                int header = PageLayout.toOffset(10);
                TDataParcer tp = new TDataParcer(4);
                tp.write_int(header);
                buffer = tp.buf;

            } else if (value instanceof Byte) {

                Byte val = (Byte) value;
                int header = PageLayout.toOffset(1);

                // Each fixed-size type reserves 4 header bytes plus the length
                // PropertyType.LEN_TYPES gives for its code.
                int size = 4 + PropertyType.LEN_TYPES[1];
                TDataParcer tp = new TDataParcer(size);
                tp.write_int(header);
                tp.write_byte(val);
                buffer = tp.buf;

            } else if (value instanceof Short) {

                Short val = (Short) value;
                int header = PageLayout.toOffset(2);

                int size = 4 + PropertyType.LEN_TYPES[2];
                TDataParcer tp = new TDataParcer(size);
                tp.write_int(header);
                tp.write_short(val);
                buffer = tp.buf;

            } else if (value instanceof Integer) {

                Integer val = (Integer) value;
                int header = PageLayout.toOffset(3);

                int size = 4 + PropertyType.LEN_TYPES[3];
                TDataParcer tp = new TDataParcer(size);
                tp.write_int(header);
                tp.write_int(val);
                buffer = tp.buf;

            } else if (value instanceof Long) {

                Long val = (Long) value;
                int header = PageLayout.toOffset(4);

                int size = 4 + PropertyType.LEN_TYPES[4];
                TDataParcer tp = new TDataParcer(size);
                tp.write_int(header);
                tp.write_long(val);
                buffer = tp.buf;

            } else if (value instanceof Float) {

                Float val = (Float) value;
                int header = PageLayout.toOffset(5);

                int size = 4 + PropertyType.LEN_TYPES[5];
                TDataParcer tp = new TDataParcer(size);
                tp.write_int(header);
                tp.write_float(val);
                buffer = tp.buf;

            } else if (value instanceof Double) {

                Double val = (Double) value;
                int header = PageLayout.toOffset(6);

                int size = 4 + PropertyType.LEN_TYPES[6];
                TDataParcer tp = new TDataParcer(size);
                tp.write_int(header);
                tp.write_double(val);
                buffer = tp.buf;

            } else if (value instanceof String) {

                String str = (String) value;
                int header = PageLayout.toOffset(7);

                // Sized as 4 + 4 + str.length(), so "abc" starts from an 11-byte buffer; trim() is
                // applied in this branch only.
                int size = 4 + 4 + str.length();
                TDataParcer tp = new TDataParcer(size);
                tp.write_int(header);
                tp.write_string(str);
                tp.trim();
                buffer = tp.buf;

            } else {
                // Only byte[] is accepted here. Another array type passes isArray but fails the
                // cast with a ClassCastException, while non-array objects get the unknown-type
                // RuntimeException.
                if (value.getClass().isArray()) {
                    byte[] val = (byte[]) value;
                    int header = PageLayout.toOffset(8);

                    int size = 4 + 4 + val.length;
                    TDataParcer tp = new TDataParcer(size);
                    tp.write_int(header);
                    tp.write_byte_array(val);
                    buffer = tp.buf;
                } else {
                    throw new RuntimeException("unknown type: " + value.getClass().getCanonicalName());
                }
            }

            // The returned pointer is what readValue expects; EntityCodec keeps such pointers in
            // PageEntry offsets and header fields.
            long result = store.appendRecord(buffer);
            return result;
        }
    }

    /**
     * Closes the ValuesFile while holding its lock, rather than only pushing out pending data.
     */
    public final void flush() throws IOException {
        synchronized (store) {
            store.close();
        }
    }
    
}
