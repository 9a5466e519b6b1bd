/*
 * Header view of value-holding list blocks (type 56). parse reads the common fields plus head and
 * tail, which BlockFactory.encodeListNode fills from the page's prev and next links. Both
 * constructors start head and tail at -1, and those values remain until parse or the encoder
 * overwrites them.
 */
package com.evnovo.kvs.block;

import com.evnovo.parcer.TDataParcer;

public final class ListBlock extends Block  {
    public short count;
    public long head;
    public long tail;
    public ListBlock(int size) {
        super(size);
        head = -1L;
        tail = -1L;
    }
    public ListBlock(byte[] data) {
        super(data);
        head = -1L;
        tail = -1L;
    }

    //=============== DECODE BLOCK ================

    @Override
    public final void parse() {
        TDataParcer parcer = TDataParcer.create_reader(this.data);
        this.type = parcer.read_byte();
        this.offset = parcer.read_long();
        this.refCount = parcer.read_int();

        this.count = parcer.read_short();
        this.head = parcer.read_long();
        this.tail = parcer.read_long();
    }

}
