/*
 * Reads license state from the LicenseManager singleton and changes the stored key:
 * updateLicenseKey checks the key through CommandSender, rejects invalid or expired keys, then
 * stores the serial, reloads the manager and sends a /LICLOAD command.
 */
package nxd.dao;

import app.core.LicenseManager;
import nxd.data.LicenseData;

public class LicenseDao extends FirstDao
{
	public LicenseData selectOne()
	{
		LicenseManager licMan = LicenseManager.getInstance();
		LicenseData data = new LicenseData();
		
		data.licKey = licMan.getSerialNumber();
		data.endDate = licMan.getEndDate();
		data.maxUser = licMan.getMaxUser();
		// The license edition is copied into the blacklistType field.
		data.blacklistType = licMan.getEdition();
		data.isTrial = licMan.isFree();
		data.isExpired = licMan.isExpired();
		
		return data;
	}
	
	public boolean isValidLicenseKey(String licKey)
	{
		return CommandSender.isValidLicenseKey(licKey);
	}
	
	public boolean isExpiredLicenseKey(String licKey)
	{
		return CommandSender.isExpiredLicenseKey(licKey);
	}
	
	public boolean updateLicenseKey(String licenseKey)
	{
		if (isValidLicenseKey(licenseKey) == false)
		{
			AppLogger.error("LDuLK, Not a valid license key!");
			
			return false;
		}
		
		if (isExpiredLicenseKey(licenseKey))
		{
			AppLogger.error("LDuLK, Expired license key!");
			
			return false;
		}
		
		// The serial is stored before reload so the reloaded manager reads the new key, and
		// /LICLOAD is sent only after both steps.
		LicenseManager.storeSerial(licenseKey);
		LicenseManager.getInstance().reload();
		CommandSender.send("/LICLOAD " + licenseKey);
		
		return true;
	}
	
	public static boolean hasExpiredLicenseFile()
	{
		boolean v;
		
		v = LicenseManager.isStoredSerialExpired();
		
		return v;
	}
}
