/*
 * Static validation helpers used before saving configuration. They cover string length and
 * character checks, duplicate checks against the config database, per-operator quota checks and
 * format checks for IPs, regexes, URLs and DNS servers. Each database check opens a config
 * connection, runs one count query and closes it. Quota checks load the operator through
 * OperatorDao and compare its current counts with its limits.
 */
package nxd.dao;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nxd.data.OperatorData;
import nxd.net.CidrBlock;
import nxd.util.CommonUtil;
import nxd.util.DbConnection;
import nxd.util.DomainValidator;

public class ParamTest extends FirstDao
{
	public static final int MIN_NAME_LEN=1;
	public static final int MAX_NAME_LEN=64;
	public static final int MIN_PASSWD_LEN=1;
	public static final int MAX_PASSWD_LEN=128;
	public static final String ERR_NAME_CHAR="Only alphabet, number, [-_] allowed in name.";
	public static final String ERR_USERNAME_CHAR="Only alphabet, number, [.@-_] allowed in username.";
	public static final String ERR_PASSWD_CHAR="Only ASCII character allowed in password.";
	public static final String ERR_TOKEN_INVALID="Not a valid token, only alphabet and number, length must be 8.";
	public static String ERR_NAME_LEN="Name length must be between %s and %s.";
	public static String ERR_PASSWD_LEN="Password length must be between %s and %s.";
	public static final String ERR_CLASSIFICATION_RULE_INVALID="Not a valid classfication rule.";
	
	static
	{
		// The static block fills the %s placeholders once at class load, e.g. ERR_NAME_LEN becomes
		// "Name length must be between 1 and 64.", which is why these two fields are not final.
		ERR_NAME_LEN=String.format(ERR_NAME_LEN, MIN_NAME_LEN, MAX_NAME_LEN);
		ERR_PASSWD_LEN=String.format(ERR_PASSWD_LEN, MIN_PASSWD_LEN, MAX_PASSWD_LEN);
	}

	/*
	 名称长度检查
	 return: true: success; false: failure
	*/
	public static boolean isValidNameLen(String name)
	{
		// Both bounds are inclusive.
		return (name.length()>=MIN_NAME_LEN && name.length()<=MAX_NAME_LEN);
	}
	/**
	 * 名称字符合法性测试
	 * @param name
	 * @return true: success; false: failure
	 */
	public static boolean isValidNameChar(String name)
	{
		// Rejects any string with a character outside the set, but an empty string passes, so pair
		// this with the length check.
		if(name.matches(".*[^a-zA-Z0-9_-].*")) return false;
		return true;
	}
	public static boolean isValidUsernameChar(String name)
	{
		// Same rule as isValidNameChar, with dot and @ also allowed so email-style usernames pass.
		if(name.matches(".*[^a-zA-Z0-9\\.@_-].*")) return false;
		return true;
	}
	/**
	 * 密码长度合法性测试
	 * return: true: success; false: failure
	 */
	public static boolean isValidPasswdLen(String passwd)
	{
		return (passwd.length()>=MIN_PASSWD_LEN && passwd.length()<=MAX_PASSWD_LEN);
	}
	/**
	 * 密码字符合法性测试
	 * @param passwd
	 * @return true: success; false: failure
	 */
	public static boolean isValidPasswdChar(String passwd)
	{
		return CommonUtil.isAscii(passwd);
	}
	/**
	 * 域名在指定operator的whitelist中重复性检测
	 * @param domain
	 * @param operatorId
	 * @return true: duplicate; false: not duplicate
	 */
	public static boolean isDupWhitelistDomain(String domain, int operatorId)
	{
		DbConnection dbLocal=DaoUtil.getDbConfig();
		// Exact domain match, scoped to one operator, so the same domain may appear under
		// different operators.
		int count=dbLocal.queryInt("select count(*) from whitelist where domain = ? and op_id = ?", new Object[] {domain, operatorId});
		dbLocal.close();
		if(count>0) return true;
		return false;
	}
	/**
	 * 关键词在whitelist表中重复性检测
	 * @param keyword
	 * @return true: duplicate; false: not duplicate
	 */
	public static boolean isDupWhitelistKeyword(String keyword)
	{
		DbConnection dbLocal=DaoUtil.getDbConfig();
		int count=dbLocal.queryInt("select count(*) from whitelist_kw where keyword = ?", new Object[] {keyword});
		dbLocal.close();
		if(count>0) return true;
		return false;
	}
	/**
	 * categroy name 重复性检测
	 * @param name
	 * @return true: duplicate; false: not duplicate
	 */
	public static boolean isDupCategoryCustom(String name)
	{
		DbConnection dbLocal=DaoUtil.getDbConfig();
		int count=dbLocal.queryInt("select count(*) from category_custom where name = ?", new Object[] {name});
		dbLocal.close(); dbLocal=null;
		if(count>0) return true;
		return false;
	}
	/**
	 * policy重复性检测
	 * @param name
	 * @return true: duplicate; false: not duplicate
	 */
	public static boolean isDupPolicy(String name)
	{
		DbConnection dbLocal=DaoUtil.getDbConfig();
		// Case-insensitive match: both sides are lowercased, and the check covers policies of all
		// operators.
		int count=dbLocal.queryInt("select count(*) from policy where lower(name) = ?", new Object[] {name.toLowerCase()});
		dbLocal.close(); dbLocal=null;
		if(count>0) return true;
		return false;
	}
	public static boolean isDupPolicy(String name, int operatorId)
	{
		DbConnection dbLocal=DaoUtil.getDbConfig();
		// Same case-insensitive check limited to one operator.
		int count=dbLocal.queryInt("select count(*) from policy where lower(name) = ? and op_id = ?", new Object[] {name.toLowerCase(), operatorId});
		dbLocal.close(); dbLocal=null;
		if(count>0) return true;
		return false;
	}
	/**
	 * user重复性检测
	 * @param name
	 * @return true: duplicate; false: not duplicate
	 */
	public static boolean isDupUser(String name)
	{
		DbConnection dbLocal=DaoUtil.getDbConfig();
		int count=dbLocal.queryInt("select count(*) from user where lower(name) = ?", new Object[] {name.toLowerCase()});
		dbLocal.close(); dbLocal=null;
		if(count>0) return true;
		return false;
	}
	public static boolean isDupUser(String name, int operatorId)
	{
		DbConnection dbLocal=DaoUtil.getDbConfig();
		// Scoped to one operator, so two operators may each have a user with the same name.
		int count=dbLocal.queryInt("select count(*) from user where lower(name) = ? and op_id = ?", new Object[] {name.toLowerCase(), operatorId});
		dbLocal.close(); dbLocal=null;
		if(count>0) return true;
		return false;
	}
	/**
	 * token重复性检测
	 * @param id, user.id
	 * @param token, user.token
	 * @return true: duplicate; false: not duplicate
	 */
	public static boolean isDupToken(int id, String token)
	{
		DbConnection dbLocal=DaoUtil.getDbConfig();
		// The user's own row is excluded so re-saving an unchanged token is not a duplicate. The
		// token is upper-cased, so stored tokens are compared in upper case.
		int count=dbLocal.queryInt("select count(*) from user where id <> ? and token = ?", new Object[] {id, token.toUpperCase() });
		dbLocal.close();
		if(count>0) return true;
		return false;
	}
	/**
	 * userIp重复性检测
	 * @param ip
	 * @return true: duplicate; false: not duplicate
	 */
	public static boolean isDupUserIp(String ip)
	{
		// IPs that DomainValidator ignores never count as duplicates, and the database is not
		// queried for them.
		if(DomainValidator.isIgnoredIp(ip)) return false;
		
		DbConnection dbLocal=DaoUtil.getDbConfig();
		int count=dbLocal.queryInt("select count(*) from user_ip where start_ip = ?", new Object[] {ip});
		dbLocal.close();
		if(count>0) return true;
		return false;
	}
	public static boolean isDupSubAdmin(String name)
	{
		// The literal "admin" is always reserved. The finally block closes the connection on every
		// return path below.
		if(name.equals("admin")) return true;
		DbConnection dbLocal=DaoUtil.getDbConfig();
		try
		{
			int count=dbLocal.queryInt("select count(*) from sub_admin where lower(name) = ?", new Object[] {name.toLowerCase()});
			if(count>0) return true;
			count=dbLocal.queryInt("select count(*) from operator where lower(name) = ?", new Object[] {name.toLowerCase()});
			if(count>0) return true;
			// Unlike the two lowercased checks above, this comparison with the admin name is
			// case-sensitive.
			String adminName=dbLocal.queryString("select name from admin");
			if(adminName.equals(name)) return true;
			return false;
		}
		finally
		{
			if(dbLocal!=null) dbLocal.close();
		}
	}
	/**
	 * token合法性检测
	 * @param token 
	 * @return true: success; false: failure
	 */
	public static boolean isValidToken(String token)
	{
		// Exactly 8 ASCII letters or digits, e.g. "Ab12Cd34" passes and "Ab12Cd3" or "Ab12-d34"
		// fails.
		String pat=String.format("[a-zA-Z0-9]{%d}", 8);
		return (token.matches(pat));
	}
	public static boolean isValidBlockIp(String ipList)
	{
		String[] ips=ipList.split("\\s*,\\s*|\\s+");
		for(String ip: ips)
		{
			ip=ip.trim();
			if(!DomainValidator.isValidIp(ip)) return false;
		}
		return true;
	}
	public static boolean hasMaxCustomDomain()
	{
		int totalCustomDomain=0;
		DbConnection dbLocal=DaoUtil.getDbConfig();
		totalCustomDomain=dbLocal.queryInt("select count(*) from category_domain");
		dbLocal.close();
		
		// The cap of 1,000,000 counts custom domains across all categories.
		return totalCustomDomain>=1000000;
	}
	public static boolean hasMaxCustomDomanyForCategory(int categoryId)
	{
		int totalCustomDomain=0;
		DbConnection dbLocal=DaoUtil.getDbConfig();
		totalCustomDomain=dbLocal.queryInt("select count(*) from category_domain where category_id = "+categoryId);
		dbLocal.close();
		
		// The same 1,000,000 cap, counted within one category.
		return totalCustomDomain>=1000000;
	}
	public static boolean isDupCategoryDomain(String domain, int categoryId)
	{
		DbConnection dbLocal=DaoUtil.getDbConfig();
		int count=dbLocal.queryInt("select count(*) from category_domain where domain = ? and category_id = ?", new Object[] {domain, categoryId});
		dbLocal.close();
		if(count>0) return true;
		return false;
	}
	// ================== Operator
	public static boolean isDupOperator(String name)
	{
		DbConnection dbOperator=DaoUtil.getDbConfig();
		int num=dbOperator.queryInt("select count(*) from operator where lower(name) = ?", new Object[] {name.toLowerCase()});
		dbOperator.close();
		return (num>0);
	}
	public static boolean isDupSignupUsername(String username)
	{
		// A signup username is taken if an operator or the admin already uses it, or if a pending
		// signup request uses it. All three checks are case-insensitive.
		if(isDupOperator(username)) return true;
		if(isSameNameAsAdmin(username)) return true;
		
		DbConnection dbLocal=DaoUtil.getDbConfig();
		int count=0;
		count=dbLocal.queryInt("select count(*) from signup_request where lower(username) = ?", new Object[] {username.toLowerCase()});
		dbLocal.close();
		if(count>0) return true;
		return false;
	}
	public static boolean isSameNameAsAdmin(String name)
	{
		DbConnection dbOperator=DaoUtil.getDbConfig();
		int num=dbOperator.queryInt("select count(*) from admin where lower(name) = ?", new Object[] {name.toLowerCase()});
		dbOperator.close();
		return (num>0);
	}
	public static boolean hasMaxUserForOperator(int operatorId)
	{
		OperatorDao operatorDao=new OperatorDao();
		OperatorData operatorData=operatorDao.selectOne(operatorId);
		// An unknown operator is never reported as full. Reaching the limit exactly already counts
		// as full.
		if(operatorData==null) return false;
		return (operatorData.userCnt>=operatorData.maxUser);
	}
	public static boolean hasMaxUserIpForOperator(int operatorId)
	{
		OperatorDao operatorDao=new OperatorDao();
		OperatorData operatorData=operatorDao.selectOne(operatorId);
		if(operatorData==null) return false;
		return (operatorData.userIpCnt>=operatorData.maxUserIp);
	}
	public static boolean hasMaxPolicyForOperator(int operatorId)
	{
		OperatorDao operatorDao=new OperatorDao();
		OperatorData operatorData=operatorDao.selectOne(operatorId);
		if(operatorData==null) return false;
		return (operatorData.policyCnt>=operatorData.maxPolicy);
	}
	public static boolean hasMaxWhitelistForOperator(int operatorId)
	{
		OperatorDao operatorDao=new OperatorDao();
		OperatorData operatorData=operatorDao.selectOne(operatorId);
		if(operatorData==null) return false;
		return (operatorData.whitelistCnt>=operatorData.maxWhitelist);
	}
	public static boolean hasMaxFreeTimeForOperator(int operatorId)
	{
		OperatorDao operatorDao=new OperatorDao();
		OperatorData operatorData=operatorDao.selectOne(operatorId);
		if(operatorData==null) return false;
		return (operatorData.freeTimeCnt>=operatorData.maxFreeTime);
	}
	// ============== license related
	/**
	 * 测试最大用户数
	 */
	public static boolean hasMaxUserForLicense()
	{
		return DaoUtil.hasMaxUserForLicense();
	}
	/**
	 * 测试是否销售商用户达到最大数,
	 */
	public static boolean testMaxLicenseUser(int operatorId)
	{
		return DaoUtil.checkMaxUserForLicense(operatorId);
	}
	public static boolean testMaxLicenseUser()
	{
		// Same license check with operator id 0 passed to DaoUtil.
		return DaoUtil.checkMaxUserForLicense(0);
	}
	public static boolean isValidIp(String ip)
	{
		return DomainValidator.isValidIp(ip);
	}
	public static boolean isValidDomain(String domain)
	{
		return DomainValidator.isValidDomain(domain);
	}
	public static boolean isValidEmail(String email)
	{
		return DomainValidator.isValidEmail(email);
	}
	public static boolean isValidClassificationRule(String rule)
	{
		// reject empty alternatives
		if(rule.contains("||") || rule.contains("(|") || rule.contains("|)"))
		{
			return false;
		}
		// escaped characters do not count toward the minimum length
		if(rule.replaceAll("\\\\.", "").length()<2)
		{
			return false;
		}
		try
		{
			// An invalid pattern makes compile throw, which the catch below turns into false.
			Pattern pat=Pattern.compile(rule, Pattern.CASE_INSENSITIVE);
			Matcher m=pat.matcher("");
			// a rule that matches the empty string is not allowed
			return (!m.find());
		}
		catch(Exception e)
		{
			// invalid regex
			return false;
		}
	}
	public static boolean isDupClassificationRule(String target, String rule, int categoryId)
	{
		boolean isDup=false;
		DbConnection dbLocal=null;
		try
		{
			dbLocal=DaoUtil.getDbConfig();
			// A rule is a duplicate only when target, keyword and category all match exactly.
			int count=dbLocal.queryInt("select count(*) from classifier_ruleset where target = ? and keyword = ? and category_id = ?", new Object[] {
			target, rule, categoryId
			});
			isDup=(count>0);
		}
		finally
		{
			if(dbLocal!=null) dbLocal.close();
		}
		return isDup;
	}
	public static boolean isDupZoneFile(String name)
	{
		DbConnection dbLocal=DaoUtil.getDbConfig();
		// The name is matched against the domain column of zone_file.
		int count=dbLocal.queryInt("select count(*) from zone_file where domain = ?", new Object[] {
		name
		});
		dbLocal.close();
		
		return (count>0);
	}
	public static boolean isValidRepositoryUrl(String url)
	{
		if(!url.matches("https?://.*/.+\\.(txt|tgz|tar\\.gz)")) return false;
		return true;
	}
	public static boolean isValidBlocklistUrl(String url)
	{
		if(!url.matches("https?://.*")) return false;
		return true;
	}
	/**
	 * 
	 * @return string: invalid ip string; or empty string if valid
	 */
	public static String findInvalidAllowedIp(String rawList)
	{
		// Entries are separated by whitespace. The method returns the first invalid entry, or an
		// empty string when every entry is valid. Entries starting with "px" are skipped
		// unchecked.
		String[] list=rawList.trim().split("\\s+");
		for(String ipAddr: list)
		{
			ipAddr=ipAddr.trim();
			if(ipAddr.startsWith("px")) continue;
			// CIDR
			if(ipAddr.contains("/"))
			{
				try
				{
					// A CIDR entry is valid if building it and computing its start and end
					// addresses throw nothing.
					CidrBlock cidr=new CidrBlock(ipAddr);
					cidr.getStartIp();
					cidr.getEndIp();
				}
				catch(Exception e)
				{
					return ipAddr;
				}
				continue;
			}
			// range
			if(ipAddr.contains("-"))
			{
				String[] range=ipAddr.split("-");
				if(range.length!=2)
				{
					return ipAddr;
				}
				String ip1=range[0];
				String ip2=range[1];
				long l1=DomainValidator.ipToLong(ip1);
				long l2=DomainValidator.ipToLong(ip2);
				if(l1>l2) return ipAddr;
				if(!(DomainValidator.isValidIp(ip1) && DomainValidator.isValidIp(ip2))) return ipAddr;
				continue;
			}
			// single ip
			if(!DomainValidator.isValidIp(ipAddr)) return ipAddr;
		}
		return "";
	}
	public static boolean isValidUpstreamDnsServer(String server)
	{
		if(!server.contains(":"))
		{
			return DomainValidator.isValidIp(server);
		}
		String[] data=server.split(":");
		if(data.length!=2) return false;
		if(!DomainValidator.isValidIp(data[0])) return false;
		int port=0;
		port=CommonUtil.parseInt(data[1]);
		if(port<=0 || port>65535) return false;
		return true;
	}
}
