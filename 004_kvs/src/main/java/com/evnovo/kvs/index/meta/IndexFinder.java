/*
 * Linear searches over index columns that return the treeId of the first column whose pnids and
 * perm match and whose state is 2 or 3, or -1 when none does. The single-pnid form matches only
 * one-property columns, and the array form compares whole pnids arrays element by element.
 */
package com.evnovo.kvs.index.meta;

import com.evnovo.kvs.index.IndexColumn;

import java.util.Arrays;

public class IndexFinder {

	public static int find(IndexColumn[] e
			, short pnid, int position) {
		for (int i = 0; i < e.length; i++) {
			IndexColumn indexData = e[i];
			if (
					indexData.pnids.length == 1
					&&
					(pnid == indexData.pnids[0])
					&& (position == indexData.perm)
					&&
					((indexData.state == 2)
							|| (indexData.state == 3))
					) {
				return indexData.treeId;
			}
		}
		return -1;
	}
	
	public static int find(IndexColumn[] e, short[] pnids, int position) {
		if (pnids == null) {
			throw new RuntimeException("pnids == null");
		}
		for (int i = 0; i < e.length; i++) {
			IndexColumn indexData = e[i];
			if (
					Arrays.equals(indexData.pnids, pnids)
					&& (position == indexData.perm)
					&&
					((indexData.state == 2)
							|| (indexData.state == 3))
					) {
				return indexData.treeId;
			}
		}
		return -1;
	}		

	
	
}
