/*
 * Manages the domain_jahas table, which maps each domain to a category, for keyword search with
 * paging, deletion, insertion and file export and import. Searches use an OR-joined where clause
 * built from searchOption, so addKw must run before selectCount or selectList. Deletes and inserts
 * made on the master node also write a cluster_sync record. Export first merges custom classified
 * domains into the table, then writes "domain,category" lines and zips them to a .nxz file. Import
 * unzips .nxz input and merges or inserts each valid line, and successful imports and restores
 * clear the SearchCache.
 */
package nxd.dao;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.lingala.zip4j.exception.ZipException;

import app.core.AppConfig;
import app.core.AppPaths;
import nxd.data.CategoryDomainData;
import nxd.data.JahaslistData;
import nxd.listener.SearchCache;
import nxd.misc.JahaslistUpdater;
import nxd.misc.ZipUtil;
import nxd.param.ParamUtil;
import nxd.util.CommonUtil;
import nxd.util.DateUtil;
import nxd.util.DbConnection;
import nxd.util.DbResultSet;
import nxd.util.DomainValidator;
import nxd.util.FileUtil;
import nxd.worker.ClusterSyncThread;

public class JahaslistDao extends FirstDao
{
    /**
     * Only the first keyword takes effect: once searchOption holds any condition, later calls
     * return without change, so a search carries a single domain condition.
     */
    public void addKw(String keyword)
    {
    	if (searchOption.size() > 0)
    	{
    		return;
    	}
    	
    	// A keyword with a leading "__" drops that marker and is added with CONTAINS, any other
    	// keyword with EQUALS.
    	if (keyword.startsWith("__"))
    	{
    		// Only the first "__" is removed, so "__a__b" becomes "a__b", which is then matched
    		// with CONTAINS.
    		String domain = keyword.replaceFirst("__", "");
    		
    		searchOption.addKw("domain", domain, SearchOption.CONTAINS);
    	}
    	else
    	{
    		searchOption.addKw("domain", keyword, SearchOption.EQUALS);
    	}    	
    }
	
	/**
	 * Returns an empty string when there is no condition, so callers can append the result
	 * directly; otherwise it starts with a space, giving "from domain_jahas where ...".
	 */
	private String whereClause()
	{		
		String where = searchOption.toSql(SearchOption.OR);
		
		if (CommonUtil.isEmpty(where))
		{
			return "";
		}
		else
		{
			return " where" + " " + where;
		}
	}
	
    /**
     * Uses the same where clause as selectList but has no empty-keyword guard, so with no keyword
     * it counts the whole table while selectList returns an empty list.
     */
    public int selectCount()
    {
    	String wc = whereClause();
    	String sql = "select count(*) from domain_jahas" + wc;
    	
        try (DbConnection db = DaoUtil.getDbJahaslistMaster())
        {
            return db.queryInt(sql);
        }
    }
    
    private JahaslistData toJahaslistData(DbResultSet rs)
    {
    	JahaslistData jahasData = new JahaslistData();
    	
    	jahasData.id = rs.getInt("id");
    	jahasData.domain = rs.getString("domain");
    	// The category column is read as a string and converted, and its display name is looked up
    	// through DaoUtil for each row.
    	jahasData.categoryId = CommonUtil.toInt(rs.getString("category"));
    	jahasData.categoryName = DaoUtil.getJahasCategoryName(jahasData.categoryId);
    	
    	return jahasData;
    }
    
    public List<JahaslistData> selectList()
    {
        List<JahaslistData> dataList = new ArrayList<>();
        
        if (searchOption.size() == 0)
        {
        	// Do not return any list when there are no search keywords.
        	return dataList;
        }
        
        String wc = whereClause();
        // The offset comes from limit and page, and the "limit offset, count" form takes the
        // offset first; for example, offset 20 and limit 10 give "limit 20, 10", with the newest
        // ids first.
        int offset = CommonUtil.calcOffset(limit, page);
        String baseSql = "select * from domain_jahas" + wc;
        String fullSql = baseSql + String.format(" order by id desc limit %s, %s", offset, limit);
        
        try (DbConnection db = DaoUtil.getDbJahaslistMaster())
        {
            try (DbResultSet rs = db.query(fullSql))
            {
                while (rs.next())
                {
                	JahaslistData data = toJahaslistData(rs);
                	
                	dataList.add(data);
                }
            }
        }
        
        return dataList;
    }
    	
	/**
	 * Reads the row before deleting it so the domain and category are still available for the
	 * cluster_sync record (action 2) written on the master node. Returns true whether or not a row
	 * matched.
	 */
	public boolean delete(int id)
	{
	    try (DbConnection db = DaoUtil.getDbJahaslistMaster())
	    {
	    	try (DbResultSet rs = db.queryRowWith("select * from domain_jahas where id = ?", id))
	    	{
	    		String domain = rs.getString("domain");
	    		int categoryId = CommonUtil.toInt(rs.getString("category"));
	    		
		    	if (GlobalDao.isMasterNode())
		    	{
		    		db.executeWith("insert into cluster_sync(domain, category_id, action) values(?, ?, 2)", domain, categoryId);
		    	}
	    	}
	    	
	    	db.executeWith("delete from domain_jahas where id = ?", id);
	    }
		
		return true;
	}
		
	/**
	 * Truncation removes every row without writing any cluster_sync records, unlike delete.
	 */
	public boolean deleteAll()
	{
		String sql = "truncate table domain_jahas";

	    try (DbConnection db = DaoUtil.getDbJahaslistMaster())
	    {
	    	db.execute(sql);
	    }
	    
		return true;
	}
		
    /**
     * data.domain may hold several domains separated by whitespace, and each one is validated and
     * merged on its own through the local connection. Names without a dot are skipped even if
     * DomainValidator accepts them. For "a.com bad b.org", a.com and b.org are merged and "bad" is
     * logged. An exception returns false at once, and domains merged before it stay in place.
     */
    public boolean insert(JahaslistData data)
    {
    	data.sanitize();
    	
    	String[] domainArr = data.domain.split("\\s+");
    	
    	for (String domain : domainArr)
    	{
    		domain = domain.trim();
    		
    		if (DomainValidator.isValid(domain) == false || domain.contains(".") == false)
    		{
    			AppLogger.info("JDi, Invalid domain! - {}", domain);
    			
    			continue;
    		}
    		
    		try (DbConnection dbLocal = DaoUtil.getDbJahaslistLocal())
    		{
				// The merge is keyed on domain, so an existing domain has its category replaced
				// instead of getting a second row.
				String sql = "merge into domain_jahas(domain, category) key(domain) values(?, ?)";
				
				dbLocal.executeWith(sql, domain, data.categoryId + "");
				
	        	if (GlobalDao.isMasterNode())
	        	{
	        		ClusterSyncThread.addDomainSync(dbLocal, domain, data.categoryId);
	        	}
    		}
    		catch (Exception ex)
    		{
    			return false;
    		}
    	}
    	
        return true;
    }
	
	public Map<Integer, String> getJahasCategoryMap()
	{
		return DaoUtil.getJahasCategoryMap();
	}
	
	private void mergeToJahaslist()
	{
		// Runs only when blacklistType is 5.
		if (AppConfig.getInstance().blacklistType != 5)
		{
			AppLogger.info("JahaslistDao.mergeToJahaslist, We don't merge custom classified domains as we are not using Jahaslist!");
			
			return;
		}
		
		// All rows are first read into memory from the config database, then written to the master
		// table over a second connection.
		String sql = "select * from category_domain where category_id < 99";
		List<CategoryDomainData> dataList = new ArrayList<>();
		
		try (DbConnection dbConfig = DaoUtil.getDbConfig())
		{
			try (DbResultSet rs = dbConfig.query(sql))
			{
				while (rs.next())
				{
	                int categoryId = rs.getInt("category_id");
	                String domain = rs.getString("domain");
	                
					CategoryDomainData data = new CategoryDomainData();
					
					data.categoryId = categoryId;
					data.domain = domain;			
					
					// Check Jahaslist category.
					String jahaslistCategory = DaoUtil.getJahasCategoryName(data.categoryId);
					
					// Rows whose category id has no Jahaslist category name are dropped.
					if (CommonUtil.isEmpty(jahaslistCategory))
					{
						continue;
	                }
					
					// Strip a leading 'www.' or '*.' prefix.
					data.domain = data.domain.replaceFirst("^www\\.", "");
					data.domain = data.domain.replaceFirst("^\\*\\.", "");
					
					dataList.add(data);
				}
			}
		}
		
		String mergeSql = "merge into domain_jahas(domain, category) key(domain) values(?, ?)";
		
		try (DbConnection dbMaster = DaoUtil.getDbJahaslistMaster())
		{
			for (CategoryDomainData data : dataList)
			{
				// The domain is validated after its prefix is stripped, so the stripped form is
				// the one checked and stored.
				if (DomainValidator.isValid(data.domain) == false)
				{
					AppLogger.info("JDmTJ, Invalid domain! - {}", data.domain);
					
					continue;
				}
				
				dbMaster.executeWith(mergeSql, data.domain, data.categoryId);
			}
		}
	}
		
	/**
	 * Returns the path of the .nxz file, or an empty string on failure. The plain text file is
	 * deleted in the finally block whether zipping succeeds or not. The timestamp goes only down
	 * to the minute, so two exports in the same minute get the same file names.
	 */
	public String exportFile()
	{
		mergeToJahaslist();
		
		String datetime = DateUtil.formatNow("yyyyMMddHHmm");
		String fileName = AppPaths.wwwTmpPath + "/" + "jahaslist_" + datetime;
		String zipFileName = AppPaths.wwwTmpPath + "/" + "jahaslist_" + datetime + ".nxz";
		
		try
		{
			try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName), "UTF-8")))
			{
				int count = 0;
				
				String sql = "select * from domain_jahas order by domain";
				
			    try (DbConnection db = DaoUtil.getDbJahaslistMaster())
			    {					
			        try (DbResultSet rs = db.query(sql))
			        {
			            while (rs.next())
			            {
			            	String domain = rs.getString("domain");
			            	String category = rs.getString("category");
			            	
							// A newline is written before every row except the first, so the file
							// has no trailing newline.
							if (count++ > 0)
							{
								writer.write("\n");
							}

							writer.write(domain);
							writer.write(",");
							writer.write(category);
			            }
			        }
			    }
			}
			
			ZipUtil.zip(fileName, zipFileName, "ZIP_PASSWORD_PLACEHOLDER");
		}
		catch (Exception ex)
		{
			AppLogger.error("JahaslistDao.exportFile, {}", ex.toString());
			
			return "";
		}
		finally
		{
			FileUtil.delete(fileName);
		}
		
		return zipFileName;
	}
	
	public int importFile(String filePath)
	{
		return importFile(filePath, false, true);
	}
	
	public int importFile(String filePath, boolean remoteIp)
	{
		return importFile(filePath, remoteIp, true);
	}
	
	/**
	 * Each line must be exactly "domain,category". The method returns the number of rows merged
	 * successfully. remoteIp chooses the local connection instead of the master. A .nxz archive is
	 * deleted after unzipping whether or not the unzip succeeds, and an unzip failure returns 0.
	 */
	public int importFile(String filePath, boolean remoteIp, boolean deleteFile)
	{
		String originFilePath = filePath;
		int count = 0;
		
		if (filePath.endsWith(".nxz"))
		{
			try
			{
				filePath = ZipUtil.unzip(filePath, "ZIP_PASSWORD_PLACEHOLDER");
			}
			catch (ZipException ex)
			{
				AppLogger.error("JahaslistDao.importFile, {}", ex.toString());
				
				return 0;
			}
			finally
			{
				FileUtil.delete(originFilePath);
			}
		}
		
		DaoUtil.getJahasCategoryMap();
		
		DbConnection db = remoteIp ? DaoUtil.getDbJahaslistLocal() : DaoUtil.getDbJahaslistMaster();
		
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), "UTF-8")))
	    {    		    	
	        String sLine = null;
	        
	        while ((sLine = br.readLine()) != null)
	        {
	        	// Periodically reopen the connection.
	        	
	        	if (count % 20000 == 0)
	        	{
	        		// count counts successful merges, not lines read, so this reconnect, with its
	        		// 500 ms pause, also runs on every line until the first merge succeeds.
	        		if (db != null)
	        		{
	        			db.close();
	        		}
	        		
	        		CommonUtil.sleep(500);
	        		
	        		if (remoteIp)
	        		{
	    	   			db = DaoUtil.getDbJahaslistLocal();
	        		}
	        		else
	        		{
	    	   			db = DaoUtil.getDbJahaslistMaster();
	        		}
	        	}
	        	
	        	// split drops trailing empty fields, so "a.com," gives one field and is skipped,
	        	// and "a.com,1,2" gives three fields and is also skipped.
	        	String[] arr = sLine.split(",");
	        	
	        	if (arr.length != 2)
	        	{
	        		continue;
	        	}
	        	
	            String domain = arr[0];
	            int categoryId = CommonUtil.toInt(arr[1]);
	            
	            if (domain.contains("/"))
	            {
	            	AppLogger.debug("JahaslistDao.importFile, Invalid domain = {}", domain);
	            	
	            	continue;
	            }
	            else if (DomainValidator.isValid(domain) == false)
	            {
	            	AppLogger.debug("JahaslistDao.importFile, Invalid domain = {}", domain);
	            	
	            	continue;
	            }
	            
                // Category 99 itself still passes this check.
                if (categoryId > 99)
                {
                    // Skip categories greater than 99.

                    continue;
                }
	            
				String sql = "merge into domain_jahas(domain, category) key(domain) values(?, ?)";
				
				if (db.executeWith(sql, domain, categoryId + ""))
				{
					count++;
				}
				
				if (count > 0 && count % 1000 == 0)
				{
					AppLogger.info("JDiF, Processsing = {}", count);
				}
	        }
    	}
		catch (Exception ex)
		{
			AppLogger.error("JDiF, {}", ex.toString());
		}
		finally
		{
			// When deleteFile is false, the plain input file is kept; a .nxz archive has already
			// been deleted above either way.
			if (deleteFile)
			{
				FileUtil.delete(filePath);
			}
		}
		
		if (db != null)
		{
			db.close();
		}
		
		// The search cache is cleared only when at least one row was merged.
		if (count > 0)
		{
			AppLogger.info("JDiF, Processed data = {}", count);
			
			SearchCache.getInstance().clear();
		}
		
		return count;
	}
	
	public int importFileNewDomainOnly(String filePath)
	{
		return importFileNewDomainOnly(filePath, false);
	}

	/**
	 * Inserts only domains that are not yet in the table and never changes an existing category.
	 * Unlike importFile, it checks the category against the Jahaslist category map instead of
	 * using DomainValidator, counts lines read rather than merges for reconnecting and progress
	 * logging, and returns only the number of rows inserted.
	 */
	public int importFileNewDomainOnly(String filePath, boolean remoteIp)
	{
		String originFilePath = filePath;
		int count = 0, importCount = 0;
		
		if (filePath.endsWith(".nxz"))
		{
			try
			{
				filePath = ZipUtil.unzip(filePath, "ZIP_PASSWORD_PLACEHOLDER");
			}
			catch (ZipException ex)
			{
				AppLogger.error("JahaslistDao.importFile, {}", ex.toString());
				
				return 0;
			}
			finally
			{
				FileUtil.delete(originFilePath);
			}
		}
		
		Map<Integer, String> jahasCategoryMap = DaoUtil.getJahasCategoryMap();
		
		DbConnection db = remoteIp ? DaoUtil.getDbJahaslistLocal() : DaoUtil.getDbJahaslistMaster();
		
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), "UTF-8")))
	    {    		    	
	        String sLine = null;
	        
	        while ((sLine = br.readLine()) != null)
	        {
	        	count++;
	        	
	        	// Periodically reopen the connection.
	        	
	        	if (count % 20000 == 0)
	        	{
	        		if (db != null)
	        		{
	        			db.close();
	        		}
	        		
	        		CommonUtil.sleep(500);
	        		
    	   			db = remoteIp ? DaoUtil.getDbJahaslistLocal() : DaoUtil.getDbJahaslistMaster();
	        	}
	        	
				if (count > 0 && count % 1000 == 0)
				{
					AppLogger.info("JDiFNDO, Processsing = {}", count);
				}
				
	        	String[] arr = sLine.split(",");
	        	
	        	if (arr.length != 2)
	        	{
	        		continue;
	        	}
	        	
	            String domain = arr[0];
	            int categoryId = CommonUtil.toInt(arr[1]);
	            
				if (jahasCategoryMap.containsKey(categoryId) == false)
				{
					continue;
				}
				
				String countSql = "select count(*) from domain_jahas where domain = ?";
				
				// Each line costs one count query before the insert, so duplicates within the file
				// are also skipped after their first insert.
				if (db.queryIntWith(countSql, domain) > 0)
				{
					continue;
				}
	            
				String insertSql = "insert into domain_jahas(domain, category) values(?, ?)";
				
				if (db.executeWith(insertSql, domain, categoryId + ""))
				{
					importCount++;
				}
	        }
    	}
		catch (Exception ex)
		{
			AppLogger.error("JDiFNDO, {}", ex.toString());
		}
		finally
		{
			// Always delete domain file.
			FileUtil.delete(filePath);
		}
		
		if (db != null)
		{
			db.close();
		}
		
		if (count > 0)
		{
			AppLogger.info("JDiFNDO, Processed data = {}", count);
		}
		
		FileUtil.delete(filePath);
		
		return importCount;
	}
	
	public boolean restoreDefault()
	{
		JahaslistUpdater updater = new JahaslistUpdater();
		boolean re = updater.restore();
		
		// The search cache is cleared only when the restore reports success.
		if (re)
		{
			SearchCache.getInstance().clear();
		}
		
		return re;
	}
	
	public String[] getUpdateInfoArr()
	{
		String[] updateInfoArr = JahaslistUpdater.getUpdateInfo();
		
		// A missing or too-short result is replaced by two empty strings, so callers can always
		// read indexes 0 and 1.
		if (updateInfoArr == null || updateInfoArr.length < 2)
		{
			String[] updateInfoArr2 = new String[2];
			
			updateInfoArr2[0] = "";
			updateInfoArr2[1] = "";
			
			return updateInfoArr2;
		}
		
		// Only the first element is reformatted, and it is changed in the array that getUpdateInfo
		// returned.
		updateInfoArr[0] = ParamUtil.format(updateInfoArr[0]);
		
		return updateInfoArr;
	}
	
	/**
	 * Sets category 99 on domains that are exactly com, org, net or co followed by one
	 * two-character label, such as "com.au" or "co.uk" but not "example.co.uk". Java unescapes
	 * "\\." to "\." before the SQL runs, so the dot is literal. All four statements are sent in a
	 * single execute string. Errors are logged and not rethrown.
	 */
	public void sanitizeJahaslist()
	{
		try
		{
	   		try (DbConnection dbLocal = DaoUtil.getDbJahaslistLocal())
	   		{
                String sql =
                    "update domain_jahas set category = '99' where domain regexp '^com\\..{2}$';\n" +
                    "update domain_jahas set category = '99' where domain regexp '^org\\..{2}$';\n" +
                    "update domain_jahas set category = '99' where domain regexp '^net\\..{2}$';\n" +
                    "update domain_jahas set category = '99' where domain regexp '^co\\..{2}$';"
                ;
                
				dbLocal.execute(sql);
	   		}
		}
		catch (Exception ex)
		{
			AppLogger.error("JahaslistDao.sanitizeJahaslist, " + ex.toString());
		}
	}
}
