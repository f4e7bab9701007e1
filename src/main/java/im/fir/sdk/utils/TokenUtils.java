package im.fir.sdk.utils;

public final class TokenUtils {
	/**
	 * Hashes secret plus "block", appends that hex to key and hashes again. The token is
	 * characters 8 to 11 of the result, four hex characters.
	 */
	public static String makeToken(String key, String secret){
		secret = secret + "block";
		String blocks=Md5Utils.md5(secret);
		
		key = key+blocks;
		return Md5Utils.md5(key).substring(8,12);
	}
}
