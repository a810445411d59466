/*
 * Holds a sub-admin account with one flag per admin area. sanitize() trims only name and
 * description, leaving passwd and every permission flag unchanged.
 */
package nxd.data;

import nxd.util.CommonUtil;

/**
 * A sub-admin account and the admin areas it may use.
 */
public class SubAdminData {
	public int id = 0;
	public String name = "";
	public String passwd = "";
	public String description = "";
	public boolean permDns = false;
	public boolean permOperator = false;
	public boolean permCategory = false;
	public boolean permClassifier = false;
	public boolean permWhitelist = false;
	public boolean permLogging = false;
	public boolean permReport = false;
	public boolean permDashboard = false;
	public boolean permSystem = false;

	public void sanitize() {
		name = CommonUtil.toStr(name).trim();
		description = CommonUtil.toStr(description).trim();
	}
}
