package nxd.data;

import nxd.util.CommonUtil;

/**
 * A self-service sign-up request for a new operator account; usr1 to usr4 are free fields of the
 * sign-up form.
 */
public class SignupRequestData {
	public int id = 0;
	public int userNum = 0;
	public int type = 0;
	public String ctime = "";
	public String username = "";
	public String passwd = "";
	public String email = "";
	public String usr1 = "";
	public String usr2 = "";
	public String usr3 = "";
	public String usr4 = "";
	public boolean approvedFlag = false;

	/**
	 * passwd is left untouched, so spaces the user typed stay part of the password.
	 */
	public void sanitize() {
		username = CommonUtil.toStr(username).trim();
		email = CommonUtil.toStr(email).trim();
		usr1 = CommonUtil.toStr(usr1).trim();
		usr2 = CommonUtil.toStr(usr2).trim();
		usr3 = CommonUtil.toStr(usr3).trim();
		usr4 = CommonUtil.toStr(usr4).trim();
	}

	/** The request as the admin's notice mail lists it (the password is left out). */
	public String toEmailText() {
		// userNum and type print as decimal numbers; the usr fields print one per line, and empty
		// ones print as blank lines.
		return String.format("Username: %s\nEmail: %s\nNumber of users: %s\nType: %s\n%s\n%s\n%s\n%s\n",
				username, email, userNum, type, usr1, usr2, usr3, usr4);
	}
}
