/*
 * Runs the main methods of BTreeConfig and VarInt with standard output captured. The checks on the
 * printed lines pin the node sizes of the default B-tree config and a VarInt encode and decode
 * round trip.
 */
package com.evnovo.kvs.cursor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import com.evnovo.kvs.codec.VarInt;

public class BTreeConfigMainTest {

	/**
	 * Swaps System.out for an autoflushing buffer while main runs. The finally restores the real
	 * stream even when main throws, so later tests still print to the console.
	 */
	private static String run(Runnable main) {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			main.run();
		} finally {
			System.setOut(old);
		}
		return buf.toString();
	}

	@Test
	public void mainPrintsNodeSizesOfTheDefaultConfig() {
		String out = run(() -> BTreeConfig.main(new String[0]));
		assertTrue(out.contains("inode: 30"), out);
		assertTrue(out.contains("lnode: 28"), out);
		assertTrue(out.contains("cfg.get_factor(): 28"), out);
	}

	@Test
	public void varIntSelfTestRoundTrips() {
		String out = run(() -> VarInt.main(new String[0]));
		assertTrue(out.contains("len : 1"), out);
		assertTrue(out.contains("r1: 1234567890"), out);
		assertTrue(out.contains("r2: 1234567890"), out);
	}
}
