/*
 * Mutable holder for one message: an integer type and subtype, id, sender and receiver strings,
 * error and long codes, a timestamp, and description and data byte arrays. to_bytes and read
 * convert to and from the wire format. Each of them creates a new MessageCodec per call, so no
 * codec state is shared between messages. Builder gathers the same fields and copies them into a
 * fresh message in build. Setters store the given array and string references as they are, without
 * copying.
 */
package com.evnovo.ep_api;

import com.evnovo.ep_api.wire.MessageCodec;

import java.io.IOException;
import java.io.InputStream;

public class EpMessage {
	
	/**
	 * Initial lcode of every message made by a constructor. encode writes lcode whenever it is
	 * nonzero, so a message whose lcode is never set carries this value on the wire. A decoded
	 * frame without an lcode field also leaves this value in place.
	 */
	private static long DEFAULT_LCODE = 8539081122984365112L;

	public EpMessage() {
		
	}
	
	public EpMessage(String _id) {
		set_id(_id);
	}
	
	public EpMessage(int _type) {
		set_type(_type);
	}
	
	public EpMessage(byte[] chunk) {
		set_data(chunk);
	}
	
	public EpMessage(int _type, byte[] chunk) {
		set_type(_type);
		set_data(chunk);
	}
	
	
	public EpMessage(int _type, int _subtype, byte[] chunk) {
		set_type(_type);
		set_data(chunk);
		set_subtype(_subtype);
	}
	
	public EpMessage(int _type, int _subtype, String _sender, String _receiver, byte[] chunk) {
		set_sender(_sender);
		set_receiver(_receiver);
		set_type(_type);
		set_data(chunk);
		set_subtype(_subtype);
	}
	
	public EpMessage(int _type, String _sender, String _receiver, byte[] chunk) {
		set_sender(_sender);
		set_receiver(_receiver);
		set_type(_type);
		set_data(chunk);
	}
	
	/**
	 * Encodes with a fresh MessageCodec; ecode, subtype, lcode and ts equal to zero, and null
	 * strings or arrays, are left out of the output.
	 */
	public byte[] to_bytes() throws IOException {
		return new MessageCodec().encode(this);
	}
	
	/**
	 * Reads one framed message from the stream and throws IOException for a bad frame size or a
	 * stream that ends inside a field.
	 */
	public static EpMessage read(InputStream is) throws IOException {
		return new MessageCodec().read(is);
	}
	
	/**
	 * Collects field values, and build copies them into a new EpMessage. The builder can be
	 * reused, but data and description arrays end up shared by reference with every message built
	 * from them.
	 */
	public static class Builder {
		private String sender;
		private String id;
		private String receiver;
		private long ts;
		private int ecode;
		private byte[] data;
		private byte[] description;
		private int type;
		/**
		 * Defaults to 0, unlike EpMessage's own lcode default, so a built message without
		 * set_lcode has lcode 0 and encode omits it.
		 */
		private long lcode = 0l;
		private int sub_type;
		
		/**
		 * Starts from the id constructor, then overwrites every other field, lcode included, with
		 * the builder's values.
		 */
		public EpMessage build() {
			EpMessage m = new EpMessage(id);
			m.set_lcode(lcode);
			m.set_type(type);
			m.set_subtype(sub_type);
			m.set_ts(ts);
			m.set_sender(sender);
			m.set_receiver(receiver);
			m.set_ecode(ecode);
			m.set_description(description);
			m.set_data(data);
			return m;
		}

		public Builder set_data(byte[] data) {
			this.data = data;
			return this;
		}
		
		public Builder set_description(byte[] description) {
			this.description = description;
			return this;
		}
		
		public Builder set_ecode(int ecode) {
			this.ecode = ecode;
			return this;
		}

		public Builder set_lcode(long lcode) {
			this.lcode = lcode;
			return this;
		}

		public Builder set_receiver(String receiver_id) {
			this.receiver = receiver_id;
			return this;
		}

		public Builder set_sender(String sender_id) {
			this.sender = sender_id;
			return this;
		}

		public Builder set_subtype(int subtype) {
			this.sub_type = subtype;
			return this;
		}

		public Builder set_ts(long ts) {
			this.ts = ts;
			return this;
		}

		public Builder set_type(int type2) {
			this.type = type2;
			return this;
		}
		
	}
	
	private long lcode = DEFAULT_LCODE;
	private int type;
	
	private long ts;
	private int sub_type;
	private String sender;
	private String receiver;
	private int ecode;
	/**
	 * description travels as a single field, while data may be split into several chunks by the
	 * codec.
	 */
	private byte[] description;
	private byte[] data;
	private String id;

	public String get_id() {
		return id;
	}

	public void set_id(String id) {
		this.id = id;
	}

	public byte[] get_data() {
		return data;
	}

	public byte[] get_description() {
		return description;
	}

	public int get_ecode() {
		return ecode;
	}

	public long get_lcode() {
		return lcode;
	}

	public String get_receiver() {
		return receiver;
	}

	
	public String get_sender() {
		return sender;
	}

	public int get_subtype() {
		return sub_type;
	}

	public long get_ts() {
		return ts;
	}

	public int get_type() {
		return type;
	}

	public void set_data(byte[] data) {
		this.data = data;
	}

	public void set_description(byte[] description) {
		this.description = description;
	}

	public void set_ecode(int ecode) {
		this.ecode = ecode;
	}

	public void set_lcode(long lcode) {
		this.lcode = lcode;
	}

	public void set_receiver(String receiver_id) {
		this.receiver = receiver_id;
	}

	public void set_sender(String sender_id) {
		this.sender = sender_id;
	}

	public void set_subtype(int subtype) {
		this.sub_type = subtype;
		
	}

	public void set_ts(long ts) {
		this.ts = ts;
		
	}

	public void set_type(int type2) {
		this.type = type2;
		
	}

	/**
	 * Debug dump to standard output; data, description and lcode are not printed.
	 */
	public void print() {
		System.out.println("id: " + id);
		System.out.println("type: " + type);
		System.out.println("ts: " + ts);
		System.out.println("subtype: " + sub_type);
		System.out.println("sender: " + sender);
		System.out.println("receiver: " + receiver);
		System.out.println("ecode: " + ecode);
	}
}
