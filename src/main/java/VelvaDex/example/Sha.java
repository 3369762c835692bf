package VelvaDex.example;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Sha {

	//the SHA-256 digest of data as a lower-case hex string
	public static String sha256(byte[] data) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(data))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
