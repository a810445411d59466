/*
 * Stores a single template text in the mobile_config table of the config database. restoreDefault
 * reads mobile-config.tpl and passes it through update, so the default is also sanitized,
 * size-checked and announced with a "mobile_config" command. selectOne decodes the template after
 * reading it.
 */
package nxd.dao;

import app.core.AppPaths;
import nxd.data.MobileConfigData;
import nxd.util.DbConnection;
import nxd.util.DbResultSet;
import nxd.util.FileUtil;

public class MobileConfigDao extends FirstDao
{
    public boolean restoreDefault()
    {
        AppLogger.info("MobileConfigDao.restoreDefault, Restore default for mobile config.");

        MobileConfigData data = new MobileConfigData();

        data.template = FileUtil.readText(AppPaths.tplPath + "/mobile-config.tpl");

        return update(data);
    }

    public MobileConfigData selectOne()
    {
        DbConnection db = DaoUtil.getDbConfig();
        DbResultSet rs;

        String sql = "select * from mobile_config";

        rs = db.queryRow(sql);

        MobileConfigData data = new MobileConfigData();

		data.template = rs.getString("template");

        rs.close();
        db.close();

        // Decode the stored values.
        data.decode();

        return data;
    }

    private boolean checkParam(MobileConfigData data)
    {
        // The limit of 10000 characters is checked after sanitize has run, so any changes sanitize
        // makes count toward it.
        if (data.template.length() > 10000)
        {
            AppLogger.error("MobileConfig.checkParam, mobile config size too big!");

            return false;
        }

        return true;
    }

    public boolean update(MobileConfigData mobileConfigData)
    {
        mobileConfigData.sanitize();

        if (checkParam(mobileConfigData) == false)
        {
            return false;
        }

        try (DbConnection db = DaoUtil.getDbConfig())
        {
            String sql = "update mobile_config set template = ?";

            // Returning from inside the try still closes the connection.
            if (db.executeWith(sql, mobileConfigData.template) == false)
            {
                AppLogger.error("DB error!");

                return false;
            }
        }

        // The command is sent only after the update succeeds.
        CommandSender.send("mobile_config");

        return true;
    }
}
