/*
 * Holds a name and an int of flags, serialized as the int followed by the name written by
 * ByteStream.writeString; readFrom reads them back in that order.
 */
package com.evnovo.kvs.ds.pointer;

import com.evnovo.kvs.codec.ByteStream;

public class Setting {
    public static final int KIND_A = 0;
    public static final int KIND_B = 1;
    
    public String name;
    public int flags;

    public Setting(String name, int flags) {
        this.name = name;
        this.flags = flags;
    }

    public Setting() {    
    }


    public byte[] toBytes() {
        ByteStream parser = new ByteStream(100);
        // Flags come first, so readFrom must read the int before the string.
        parser.writeInt(flags);
        parser.writeString(name);

        parser.trim();
        return parser.data;
    }

    public void readFrom(ByteStream parser) {
        flags = parser.readInt();
        name = parser.readString();
    }

    /**
     * Flag A is bit 0 and flag B is bit 1 of flags; each setter changes only its own bit.
     */
    public void setFlagA(boolean flag) {
    		if(flag) flags |= (1 << 0);
    		else flags &= ~(1 << 0);
    }
    
    public boolean isFlagA() {
		return ((flags >> 0)&0x1) == 0x1;
	}
    
    public void setFlagB(boolean flag) {
		if(flag) flags |= (1 << 1);
		else flags &= ~(1 << 1);
    }
    
    public boolean isFlagB() {
   		return ((flags >> 1)&0x1) == 0x1;
    }
}
