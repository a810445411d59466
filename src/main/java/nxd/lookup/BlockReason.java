/*
 * Defines integer codes for why a lookup was blocked and maps each one to a short text used in
 * logs and error records. The codes are not contiguous, so callers must use the constants rather
 * than assume a range.
 */
package nxd.lookup;

public class BlockReason
{

	public static final int NONE = 0;
	public static final int BLOCKED_BY_ADMIN = 1;
	public static final int BLOCK_ALL = 2;
	public static final int BLOCKED_BY_CATEGORY = 3;
	public static final int UNCLASSIFIED = 4;
	public static final int UNKNOWN_USER = 5;
	public static final int LOGIN_REDIRECTION = 6;

	public static final int EXPIRED_USER = 11;

	public static final int TOO_MANY_USERS_LICENSE = 17;
	public static final int TOO_MANY_USERS_OPERATOR = 20;
	public static final int TOO_MANY_REQUESTS_LICENSE = 22;
	public static final int BLOCK_TIME = 23;

	public static final int BLOCKED_BY_SYSTEM = 24;

	public static final int CNAME_CLOAKING = 25;

	public static final int ACCOUNT_EXPIRED = 97;
	public static final int ACCOUNT_SUSPENDED = 98;
	
	public static final int BLOCKED_APPLICATION = 121;

	public static final int BLOCKED_BY_PROXY = 122;

	public static final int INVALID_LICENSE = 123;
	
	public static final int MASTER_DOWN = 124;

	/**
	 * UNUSED has no case in describe, so it is reported as "Unknown", the same as any value not
	 * defined here.
	 */
	public static final int UNUSED = 99;

	/**
	 * A switch over the constants; NONE gives an empty string so that an unblocked request adds no
	 * reason text. NxError.createFor stores the MASTER_DOWN text here as its reasonDetail, so
	 * changing a string changes stored and logged errors.
	 */
	public static String describe(int reasonId)
	{
		switch (reasonId)
		{
			case NONE:
				return "";
			case BLOCKED_BY_ADMIN:
				return "Blocked by admin";			
			case BLOCK_ALL:
				return "Block all";
			case ACCOUNT_SUSPENDED:
				return "Account suspended";
			case ACCOUNT_EXPIRED:
				return "Account expired";
			case BLOCKED_BY_CATEGORY:
				return "Blocked by category";
			case UNCLASSIFIED:
				return "Unclassified";
			case UNKNOWN_USER:
				return "Unknown user";
			case TOO_MANY_USERS_LICENSE:
				return "Too many users for license";
			case TOO_MANY_USERS_OPERATOR:
				return "Too many users for operator";
			case EXPIRED_USER:
				return "Expired user";
			case TOO_MANY_REQUESTS_LICENSE:
				return "Too many requests for license";
			case BLOCKED_BY_SYSTEM:
				return "Blocked by system";
			case BLOCKED_BY_PROXY:
				return "Blocked by proxy";
			case INVALID_LICENSE:
				return "Invalid license";
			case CNAME_CLOAKING:
				return "CNAME cloacking";	
			case MASTER_DOWN:
				return "Master down";				
			case BLOCK_TIME:
				return "Block time";
			case BLOCKED_APPLICATION:
				return "Blocked application";				
			case LOGIN_REDIRECTION:
				return "Login redirection";
			default:
				return "Unknown";

		}
	}
	
}
