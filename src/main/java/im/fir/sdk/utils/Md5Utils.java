package im.fir.sdk.utils;

import java.security.MessageDigest;

public final class Md5Utils {
	/**
	 * Hashes the string's bytes in the platform default charset and returns lowercase hex. It
	 * returns null if anything throws.
	 */
	public static String md5(String source) {
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("md5");
			messageDigest.update(source.getBytes());
			byte[] digestBytes = messageDigest.digest();
			if (digestBytes == null) {
		       return null;
		    }

			char[] hexChars = "0123456789abcdef".toCharArray();
		    StringBuilder hex = new StringBuilder(2 * digestBytes.length);

		    for (byte bytes : digestBytes) {
		        // The high nibble comes first. For example, byte 0xA3 gives 'a' then '3', so 16
		        // digest bytes make 32 characters.
		        hex.append(hexChars[(bytes & 0xF0) >> 4]).append(hexChars[bytes & 0x0F]);
		    }
		    
		    return hex.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
