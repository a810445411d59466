/*
 * Holds the alert-email SMTP settings in one lazily created instance whose public fields other
 * classes read directly. load fills the fields from the alert table, and isConfigured decides
 * whether they are enough to send mail.
 */
package fenvira.alert;

import app.core.DbPool;
import nxd.util.CommonUtil;
import nxd.util.DbConnection;
import nxd.util.DbResultSet;

public class EmailConfig {
	private static EmailConfig instance = null;
	
	public String adminEmail = "";
	public String adminCc = "";
	public String smtpHost = "";	
	public int smtpPort = 0;
	public int smtpEncType = 0;
	public String smtpUser = "";
	public String smtpPasswd = "";
	public int alertPeriod = 0;

	/**
	 * Possible smtpEncType values; the field's default of 0 equals ENC_TYPE_NONE.
	 */
	public static final int ENC_TYPE_NONE = 0;
	public static final int ENC_TYPE_SSL = 1;
	public static final int ENC_TYPE_TLS = 2;

	private EmailConfig() {}
	
	public static EmailConfig getInstance() {
		if (instance == null)
			instance = new EmailConfig();
		
		return instance;
	}
	
	/**
	 * Returns false when either the SMTP host or the admin email is empty; port, user and password
	 * are not checked.
	 */
	public boolean isConfigured() {
		if (CommonUtil.isNotEmpty(smtpHost) == false || CommonUtil.isNotEmpty(adminEmail) == false)
			return false;
		
		return true;
	}

	public boolean isEnabled() { return isConfigured(); }
	
	/**
	 * Only the first row of the alert table is read. Try-with-resources closes the result set and
	 * then the connection, even when a getter throws.
	 */
	public void load() {
		final String sql = "select * from alert limit 1";
		try (final DbConnection dbConnection = DbPool.getInstance().connectConfig();
		final DbResultSet resultSet = dbConnection.queryOne(sql)) {
			adminEmail = resultSet.getString("admin_email");
			adminCc = resultSet.getString("admin_cc");
			smtpHost = resultSet.getString("smtp_host");
			smtpPort = resultSet.getInt("smtp_port");
			smtpEncType = resultSet.getInt("smtp_enc_type");
			smtpUser = resultSet.getString("smtp_user");
			smtpPasswd = resultSet.getString("smtp_passwd");
			alertPeriod = resultSet.getInt("period");
		}
	}
	
	@Override
	public String toString() {
		return "ConfigAlert{" + "adminEmail=" + adminEmail + ", smtpHost=" + smtpHost + ", smtpPort=" + smtpPort + ", smtpEncType=" + smtpEncType + ", smtpUser=" + smtpUser + ", smtpPasswd=" + smtpPasswd + ", period=" + alertPeriod + '}';
	}
}
