package nxd.util;

import java.security.SecureRandom;

/**
 * Random strings for ids, passwords and user tokens.
 */
public class RandomUtil {
	private static final String UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private static final String ALPHA = UPPER + "abcdefghijklmnopqrstuvwxyz";
	private static final String DIGITS = "0123456789";
	private static final SecureRandom random = new SecureRandom();

	/**
	 * Each character is drawn uniformly from chars. A length of 0 gives "".
	 */
	private static String pick(String chars, int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
		return sb.toString();
	}

	public static String randomAlpha(int length) { return pick(ALPHA, length); }
	public static String randomAlnum(int length) { return pick(ALPHA + DIGITS, length); }
	public static String randomString(int length) { return randomAlnum(length); }

	/**
	 * A user token (upper-case letters and digits, as the signal names carry it) that no row of
	 * the user table holds yet.
	 */
	public static String generateToken(DbConnection conn, int length) {
		// Each try costs one count query on the user table. The loop ends only when that count is
		// 0.
		String token;
		do {
			token = pick(UPPER + DIGITS, length);
		} while (conn.queryInt("select count(*) from user where token = ?", token) > 0);
		return token;
	}

	public static String makeToken(DbConnection conn, int length) { return generateToken(conn, length); }
}
