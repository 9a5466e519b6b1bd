/*
 * Manages the redo log file behind a 128-byte header that holds the log pointer at offset 0, a
 * timestamp at 16 and a format short at 32. A new empty file gets a header with pointer 128 and a
 * fresh counter timestamp, and an existing file's header is read back. append2 writes at the
 * pointer and advances it in memory. The header is stored only by flush, init and setLogPointer.
 * readPos is a separate cursor for sequential reading during recovery.
 */
package com.evnovo.kvs.block2;

import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.io.FileChannelFile;
import com.evnovo.kvs.io.RandomFile;
import com.evnovo.parcer.TDataParcer;

import java.io.IOException;

public final class RedoLog {
	public RandomFile file;

	/**
	 * readByte and read use this cursor without moving it, so callers must advance it themselves.
	 */
	public long readPos = -1;

	public long timestamp = 0;

	private long logPointer = 0;

	private short format = 6;

	Datastore2 store;

	private boolean broken = false;

	public long getLogPointer() {
		return logPointer;
	}


	public RedoLog(Datastore2 store, String pathname, String mode) throws IOException {
		this.store = store;
		this.file = new FileChannelFile(pathname, mode);


		System.out.println("rlog size: " + file.size());
		//is rlog empty ?
		if (file.size() == 0) {

			logPointer = 128;
			timestamp = store.counter.next();
			writeHeader();

		} else {

			byte[] header = new byte[128];

			file.seek(0);
			file.read(header);

			TDataParcer p = TDataParcer.create_reader(header);

			this.logPointer = p.read_long();
			p.set_mark(16);
			this.timestamp = p.read_long();
			p.set_mark(32);
			this.format = p.read_short();


		}


	}

	public void init() throws IOException {

		logPointer = 128;
		timestamp = store.counter.next();
		writeHeader();

		// The header is written before the file shrinks, so the stored pointer already says 128.
		// init discards every record.
		file.truncate(128);

	}

	/**
	 * WARNING!!!
	 * this will rewrite all old logs
	 *
	 * @param logPointer is log pointer
	 * @throws IOException
	 */
	public void setLogPointer(long logPointer) throws IOException {
		this.logPointer = logPointer;
		this.writeHeader();
		file.truncate(this.logPointer);
	}

	private void writeHeader() throws IOException {
		if (broken) {
			// Once append2 has detected a position mismatch, header writes are skipped.
			return;
		}

		TDataParcer p = new TDataParcer(128);


		p.write_long(logPointer);
		p.set_mark(16);
		p.write_long(timestamp);
		p.set_mark(32);
		p.write_short(this.format);

		file.seek(0);
		file.write(p.buf);


	}


	public void append2(byte[] buf) throws IOException {
		if (broken) {
			return;
		}


		final long oldLogPointer = logPointer;
		final long tid1 = Thread.currentThread().getId();

		file.seek(logPointer);
		file.write(buf);

		//save log position
		logPointer += buf.length;

		final long tid2 = Thread.currentThread().getId();
		// Example: pointer 128 and a 40-byte buffer must leave the file position at 168. On a
		// mismatch, broken is set, later append2 and writeHeader calls do nothing, and the
		// exception is thrown.
		if (file.position() != logPointer) {

			broken = true;
			System.out.println("tid1: " + tid1);
			System.out.println("tid2: " + tid2);
			System.out.println("rv_log_pointer: " + logPointer);
			System.out.println("rv_log_pointer saved: " + (oldLogPointer + buf.length));
			System.out.println("raf.position(): " + file.position());
			throw new RuntimeException("raf.position() != rv_log_pointer");
		}
	}

	public int read(byte[] buf) throws IOException {
		return file.readAt(buf, readPos);
	}

	public byte readByte() throws IOException {
		final byte[] buf = new byte[1];
		file.readAt(buf, readPos);
		return buf[0];
	}

	/**
	 * Writes only the header, persisting the current pointer and timestamp; the file is not synced
	 * here.
	 */
	public void flush() throws IOException {
		this.writeHeader();
	}


}
