/*
 * Converts single values to and from bytes according to a numeric type code, where the casts show
 * 1 as byte, 2 as short, 3 as int, 4 as long, 5 as float, 6 as double, 7 as String, 8 as raw
 * bytes, and 10 as no value. Encoding writes through a BufferWriter. Decoding either wraps a
 * standalone byte array or reads from a buffer the caller already holds. Any other code raises a
 * RuntimeException.
 */
package com.evnovo.kvs.ds.codec;

import com.evnovo.kvs.buffer.BufferWriter;
import com.evnovo.kvs.buffer.Encodings;

import java.io.UnsupportedEncodingException;

public class ValueCodec {
	/**
	 * Only static methods; no instances are made.
	 */
	private ValueCodec(){
		
	}
	
	private static byte[] encodeUnsupported(Object value){
		throw new Error("Unresolved compilation problems: \n\tPropertyDataFlags cannot be resolved\n\tPropertyDataFlags cannot be resolved\n\tPropertyDataFlags cannot be resolved\n\tPropertyDataFlags cannot be resolved\n\tPropertyDataFlags cannot be resolved\n\tPropertyDataFlags cannot be resolved\n\tPropertyDataFlags cannot be resolved\n\tPropertyDataFlags cannot be resolved\n\tPropertyDataFlags cannot be resolved\n");
	}

	
	//encode a value of a builtin type
	public static byte[]encode(Object v,int type){
		// The value must match the type code or the cast throws a ClassCastException; type 10
		// returns the finished writer's bytes with nothing written.
		BufferWriter w=new BufferWriter(0);
		if(type==10){
			w.finish();
			return w.bytes;
		}
		else if(type==1){
			Byte vbyte=(Byte)v;
			w.writeByte(vbyte);
		}
		else if(type==2){
			Short vshort=(Short)v;
			w.writeShort(vshort);
		}
		else if(type==3){
			Integer vint=(Integer)v;
			w.writeInt(vint);
		}
		else if(type==4){
			Long vlong=(Long)v;
			w.writeLong(vlong);
		}
		else if(type==5){
			Float vfloat=(Float)v;
			w.writeFloat(vfloat);
		}
		else if(type==6){
			Double vdouble=(Double)v;
			w.writeDouble(vdouble);
		}
		else if(type==7){
			String vstring=(String)v;
			try {
				// If the charset is unsupported the exception is printed and nothing is written
				// for the string.
				w.writeBytes(vstring.getBytes(Encodings.CHARSET));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		else if(type==8){
			w.writeBytes((byte[])v);
		}
		else throw new RuntimeException("unknown type :"+type);
		w.finish();
		return w.bytes;
	}
	
	public static Object decode(EncodedValue ev){
		return decodeBytes(ev.getType(),ev.data);
	}
	
	public static Object decodeBytes(int type,byte[] data){
		BufferWriter w=BufferWriter.wrap(data);
		Object v=null;
		if(type==10){
			return null;
		}
		else if(type==1){
			v=w.readByte();
		}
		else if(type==2){
			v=w.readShort();
		}
		else if(type==3){
			v=w.readInt();
		}
		else if(type==4){
			v=w.readLong();
		}
		else if(type==5){
			v=w.readFloat();
		}
		else if(type==6){
			v=w.readDouble();
		}
		else if(type==7){
			try {
				// The string is built from the whole array, not read through the wrapped writer.
				String vstring=new String(data,Encodings.CHARSET);
				v=vstring;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		else if(type==8){
			// The array passed in is returned as the same reference.
			v=(byte[])data;
		}
		else throw new RuntimeException("unknown type :"+type);
		return v;
	}

	/**
	 * Reads from a buffer owned by the caller instead of wrapping a new array, using the buffer's
	 * own readString and readBytes for types 7 and 8.
	 */
	public static Object decodeBuffer(int type,BufferWriter w){
		Object v=null;
		if(type==10){
			return null;
		}
		else if(type==1){
			v=w.readByte();
		}
		else if(type==2){
			v=w.readShort();
		}
		else if(type==3){
			v=w.readInt();
		}
		else if(type==4){
			v=w.readLong();
		}
		else if(type==5){
			v=w.readFloat();
		}
		else if(type==6){
			v=w.readDouble();
		}
		else if(type==7){
			v=w.readString();
		}
		else if(type==8){
			v=w.readBytes();
		}
		else throw new RuntimeException("unknown type :"+type);
		return v;
	}

}
