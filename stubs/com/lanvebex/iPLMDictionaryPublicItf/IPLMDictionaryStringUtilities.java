// Stand-in for the host PLM server's public PLM dictionary API: string utilities.
package com.lanvebex.iPLMDictionaryPublicItf;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import matrix.util.MatrixException;

public class IPLMDictionaryStringUtilities {
	/** Deterministic key of the bytes: a SHA-256 digest in hexadecimal. */
	public static String hashToStampedKey(byte[] bytes) throws MatrixException {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes))
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new MatrixException(e);
		}
	}
}
