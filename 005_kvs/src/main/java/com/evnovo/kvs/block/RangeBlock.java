/*
 * Parses the leaf layout written by BlockFactory.encodeLeafNode: the common header, the key count,
 * then first and last, which hold the node's prev and next ids. Both constructors default first
 * and last to -1 until parse or the encoder sets them; the keys remain in data from byte 32.
 */
package com.evnovo.kvs.block;

import com.evnovo.parcer.TDataParcer;

/**
 * Header of a leaf block: key count and links to the neighbouring blocks
 */
public final class RangeBlock extends Block  {
    public short count;
    public long first;
    public long last;
    public RangeBlock(int size) {
        super(size);
        first = -1L;
        last = -1L;
    }
    public RangeBlock(byte[] data) {
        super(data);
        first = -1L;
        last = -1L;
    }

    //=============== DECODE BLOCK ================

    @Override
    public final void parse() {
        TDataParcer parcer = TDataParcer.create_reader(this.data);
        this.type = parcer.read_byte();
        this.offset = parcer.read_long();
        this.refCount = parcer.read_int();

        this.count = parcer.read_short();
        this.first = parcer.read_long();
        this.last = parcer.read_long();
    }

}
