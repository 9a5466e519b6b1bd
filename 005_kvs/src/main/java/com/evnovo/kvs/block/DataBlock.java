/*
 * Reads only the header of branch blocks (type 50, and 51 through IndexBlock): parse fills type,
 * offset, refCount and the key count from the start of data, while the keys and child links stay
 * in the raw bytes.
 */
package com.evnovo.kvs.block;

import com.evnovo.parcer.TDataParcer;

public class DataBlock extends Block {
    public short count;
    public DataBlock(int length) {
        super(length);
    }
    public DataBlock(byte[] data) {
        super(data);
    }

    //=============== DECODE BLOCK ================


    @Override
    public final void parse() {
        TDataParcer parcer = TDataParcer.create_reader(this.data);
        this.type = parcer.read_byte();
        this.offset = parcer.read_long();
        this.refCount = parcer.read_int();

        this.count = parcer.read_short();
    }
}
