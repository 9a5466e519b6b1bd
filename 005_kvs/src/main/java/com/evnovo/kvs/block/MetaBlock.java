/*
 * Bookkeeping block used for types 60, 61 and 62. Unlike the other blocks it has no count, and its
 * layout is type, offset, refCount, then next. parse and write use exactly this order, so a change
 * to one must be mirrored in the other. next starts at -1 in both constructors.
 */
package com.evnovo.kvs.block;

import com.evnovo.parcer.TDataParcer;

public final class MetaBlock extends Block {
    public long next;
    public  MetaBlock(int size) {
        super(size);
        this.next = -1L;
    }
    public  MetaBlock(byte[] data) {
        super(data);
        this.next = -1L;
    }

    //=============== DECODE BLOCK ================

    @Override
    public final void parse() {

        TDataParcer parcer = TDataParcer.create_reader(this.data);
        this.type = parcer.read_byte();
        this.offset = parcer.read_long();
        this.refCount = parcer.read_int();
        this.next = parcer.read_long();
    }

    public final void write() {
        TDataParcer parcer = TDataParcer.create_reader(this.data);
        parcer.write_byte(this.type);
        parcer.write_long(this.offset);
        parcer.write_int(this.refCount);
        parcer.write_long(this.next);
    }


}
