/*
 * Reads and writes the license_policy table in the config database, which is handled as a single
 * row. selectOne maps that row's columns onto LicensePolicyData. update sanitizes the data and
 * writes every column, then sends "license_policy" through CommandSender only after the write
 * succeeds.
 */
package nxd.dao;

import nxd.data.LicensePolicyData;
import nxd.util.CommonUtil;
import nxd.util.DbConnection;
import nxd.util.DbResultSet;

public class LicensePolicyDao extends FirstDao
{
    public LicensePolicyData selectOne()
    {
        LicensePolicyData data = new LicensePolicyData();
        DbConnection db = DaoUtil.getDbConfig();
        DbResultSet rs;

        // queryRow reads one row; update has no where clause, so every row would receive the same
        // values.
        rs = db.queryRow("select * from license_policy");

        data.useTrialPeriod = rs.getBoolean("use_trial_period");
        data.onTrialExpiration = rs.getInt("on_trial_expiration");
        data.onLicenseViolation = rs.getInt("on_license_violation");
        data.beforeLicenseExpiration = rs.getInt("before_license_expiration");
        data.onSignupRequest = rs.getInt("on_signup_request");
        data.onSignupApproval = rs.getInt("on_signup_approval");
        data.maxUser = rs.getInt("max_user");
        data.maxUserIp = rs.getInt("max_user_ip");
        data.maxPolicy = rs.getInt("max_policy");
        data.maxWhitelist = rs.getInt("max_whitelist");
        data.maxFreeTime = rs.getInt("max_free_time");

        rs.close();
        db.close();

        return data;
    }

    public boolean update(LicensePolicyData licensePolicyData)
    {
        licensePolicyData.sanitize();

        DbConnection db = DaoUtil.getDbConfig();

        // With no where clause, the update applies to every row in the table.
        String sql =
            "update license_policy set" +
            " use_trial_period = ?, on_trial_expiration = ?, on_license_violation = ?, before_license_expiration = ?"
        ;

        sql += ", on_signup_request = ?, on_signup_approval = ?";

        sql += ", max_user = ?, max_user_ip = ?, max_policy = ?, max_whitelist = ?, max_free_time = ?";

        // The parameters are bound in the same order as the placeholders: four trial and violation
        // fields, two signup fields, then five limits. Adding a column means changing both the SQL
        // and this list. The boolean goes through CommonUtil.toDbValue, and executeAndClose closes
        // the connection.
        if (db.executeAndClose(sql,

            CommonUtil.toDbValue(licensePolicyData.useTrialPeriod),
            licensePolicyData.onTrialExpiration,
            licensePolicyData.onLicenseViolation,
            licensePolicyData.beforeLicenseExpiration,

            licensePolicyData.onSignupRequest,
            licensePolicyData.onSignupApproval,

            licensePolicyData.maxUser,
            licensePolicyData.maxUserIp,
            licensePolicyData.maxPolicy,
            licensePolicyData.maxWhitelist,
            licensePolicyData.maxFreeTime

            ) == false)
        {
            AppLogger.error("DB error!");

            return false;
        }

        // The notification is sent only after a successful write.
        CommandSender.send("license_policy");

        return true;
    }
}
