/*
 * Checks the %04x padding: small ids get leading zeros up to four digits, and larger ids print all
 * their hex digits untruncated.
 */
package com.evnovo.kvs.ds.bucket;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class BucketNamesTest {

	@Test
	public void bucketIdsAreLowerCaseHexOfAtLeastFourDigits() {
		assertEquals("0000", BucketNames.format(0));
		assertEquals("0002", BucketNames.format(2));
		assertEquals("3f28cb71574d0", BucketNames.format(1111111111111888L));
		assertEquals("3f28cb715753f", BucketNames.format(1111111111111999L));
	}
}
