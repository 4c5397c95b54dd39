// Stand-in for the maker's native hash library (com.raldavan.apputils.resHash.hashjni): lowercase hex MD5 of the
// values joined with "|". Plain Java, so the magazine server stand-in names page files with the same class.
package com.raldavan.apputils.resHash;

import java.security.MessageDigest;

public class hashjni {

	public static String userhash(String name, String challenge) {
		return md5(name + "|" + challenge);
	}

	public static String filehash(String issueid, String magazineid, int page, String challenge) {
		return md5(issueid + "|" + magazineid + "|" + page + "|" + challenge);
	}

	private static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
