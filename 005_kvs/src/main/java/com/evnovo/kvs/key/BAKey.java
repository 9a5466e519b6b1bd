/*
 * Key over a raw byte array. get_name and to_bytes return the held array itself, while copy clones
 * it.
 */
package com.evnovo.kvs.key;

public class BAKey extends VKey
{
	private byte[] value;

	public BAKey(byte[] value){
		this.value = value;
	}

	@Override
	public int get_type(){
		return TYPE_BYTE_ARRAY;
	}

	@Override
	public byte[] get_name(){
		return this.value;
	}

	@Override
	public byte[] to_bytes(){
		return this.value;
	}

	@Override
	public String toString(){
		// Two lowercase hex digits per byte; for example, {0x0A, 0xFF} gives "0aff".
		StringBuffer buff = new StringBuffer();
		for (int i = 0; i < value.length; i++){
			String tmp = Integer.toHexString(value[i] & 0xFF);
			if (tmp.length() == 1)
				buff.append("0");

			buff.append(tmp);
		}
		return buff.toString();
	}

	@Override
	public BAKey copy(){
		byte[] ba = new byte[this.value.length];
		System.arraycopy(this.value, 0, ba, 0, this.value.length);
		return new BAKey(ba);
	}
}
