/*
 * Reads the app name and report URL once from the branding properties file when the single shared
 * instance is first built, and the getters fall back to a fixed default name or an empty URL when
 * a value is blank.
 */
package nxd.config;

import java.util.Properties;

import app.core.AppPaths;
import nxd.util.CommonUtil;
import nxd.util.FileUtil;

public class AppBranding
{
    private static AppBranding instance = null;

    private String appName = "";
    private String rptUrl = "";
    
    private AppBranding()
    {
        this.load();
    }
    
    public static AppBranding getInstance()
    {
        if (instance == null)
        {
            instance = new AppBranding();
        }
        
        return instance;
    }
    
    public final void load()
    {
        Properties props = FileUtil.loadProperties(AppPaths.oemPropertiesPath);
        
        // If the file can't be loaded, both fields keep their empty starting values, so the
        // getters return their defaults.
        if (props == null)
        {
            return;
        }
        
        appName = CommonUtil.asString(props.get("appname")).trim();
        rptUrl = CommonUtil.asString(props.get("rpt_url")).trim();
    }

    public String getAppName()
    {
        if (!CommonUtil.notEmpty(appName))
        {
            return "NxCloud";
        }
        
        return appName;
    }
    
    public boolean hasAppName()
    {
        // True only for a non-empty name that differs from the built-in default, so a file that
        // repeats the default name counts as unbranded.
        return CommonUtil.notEmpty(appName) && (!appName.equals("NxCloud"));
    }
    
    public String getRptUrl()
    {
        if (!CommonUtil.notEmpty(rptUrl))
        {
            return "";
        }
        
        return rptUrl;
    }
}
