package com.evnovo.kvs.index.set;

import com.evnovo.kvs.index.IndexData;

import java.util.Arrays;

public class IndexLookup {

	public static int findIndexByKey(IndexData[] e
			, short pnid, int position) {
		for (int i = 0; i < e.length; i++) {
			IndexData indexData = e[i];
			if (
					indexData.pnids.length == 1
					&&
					(pnid == indexData.pnids[0])
					&& (position == indexData.position)
					&&
					((indexData.formatType == 2)
							|| (indexData.formatType == 3))
					) {
				return indexData.id;
			}
		}
		return -1;
	}
	
	public static int findIndexByKeys(IndexData[] e, short[] pnids, int position) {
		if (pnids == null) {
			throw new RuntimeException("pnids == null");
		}
		for (int i = 0; i < e.length; i++) {
			IndexData indexData = e[i];
			if (
					Arrays.equals(indexData.pnids, pnids)
					&& (position == indexData.position)
					&&
					((indexData.formatType == 2)
							|| (indexData.formatType == 3))
					) {
				return indexData.id;
			}
		}
		return -1;
	}		

	
	
}
