/*
 * Reads per-operator traffic statistics rows, counts and pages them, and exports one page as a CSV
 * file. Both selectCount and selectList run the same base query from DbPool plus an optional
 * keyword condition, so the total and the pages agree. The keyword, limit and page come from state
 * inherited from FirstDao, so set them before calling selectCount, selectList or writeCsvFile.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.List;

import app.core.AppPaths;
import app.core.DbPool;
import nxd.data.OperatorStatsData;
import nxd.util.CommonUtil;
import nxd.util.DateUtil;
import nxd.util.DbConnection;
import nxd.util.DbResultSet;
import nxd.util.FileUtil;

public class OperatorStatsDao extends FirstDao
{
	// ============= search related
	public void addKw(String kw)
	{
		// Only the first keyword takes effect: once any search option is present, later calls are
		// ignored.
		if(searchOption.size()>0) return;
		searchOption.addKw("operator", kw, SearchOption.CONTAINS);
	}
	private String buildSearchCondition()
	{
		// Options are joined with OR. No options gives an empty string, so the base query runs
		// unfiltered.
		String cond=searchOption.toSql(SearchOption.OR);
		if(CommonUtil.isEmpty(cond)) return "";
		// The leading " and " requires the base query to end in a condition that can be extended.
		return " and "+cond;
	}
	private String buildBaseQuery()
	{
		String sql=DbPool.getOperatorStatsQuery();
		return (sql+buildSearchCondition());
	}
	// ================== RUD
	public int selectCount()
	{
		DbConnection dbTraffic=DaoUtil.getDbTraffic();
		// Wrapping the filtered query as a subquery makes the count cover exactly the rows
		// selectList pages through.
		int total=dbTraffic.queryInt("select count(*) from ("+buildBaseQuery()+")");
		dbTraffic.close();
		return total;
	}
	public List<OperatorStatsData> selectList()
	{
		int offset=CommonUtil.getOffset(limit, page);
		List<OperatorStatsData> dataList=new ArrayList<>();
		String sql=buildBaseQuery();
		sql+=" order by ctime desc, operator";
		// The limit clause uses the "offset, count" form, so offset must come first.
		sql+=String.format(" limit %s, %s", offset, limit);
		DbConnection dbTraffic=DaoUtil.getDbTraffic();
		DbResultSet rs=dbTraffic.query(sql);
		while(rs.next())
		{
			OperatorStatsData data=new OperatorStatsData();
			data.ctime=rs.getString("ctime");
			data.operator=rs.getString("operator");
			data.requestSum=rs.getInt("request_sum");
			data.requestCnt=rs.getInt("request_cnt");
			data.blockSum=rs.getInt("block_sum");
			data.blockCnt=rs.getInt("block_cnt");
			data.domainCnt=rs.getInt("domain_cnt");
			data.userCnt=rs.getInt("user_cnt");
			data.cltIpCnt=rs.getInt("clt_ip_cnt");
			data.localIpCnt=rs.getInt("local_ip_cnt");
			data.signalCnt=rs.getInt("signal_cnt");
			dataList.add(data);
		}
		rs.close();
		dbTraffic.close();
		return dataList;
	}
	// ================== Export
	public boolean writeCsvFile(String filename)
	{
		List<String[]> dataList=new ArrayList<>();
		// Only the current page is exported, because this reuses selectList with the same limit
		// and page.
		List<OperatorStatsData> list=selectList();
		for(OperatorStatsData data: list)
		{
			String[] row=new String[11];
			// ctime is read as yyyyMMdd and written as yyyy-MM-dd.
			row[0]=DateUtil.convertFormat("yyyyMMdd", "yyyy-MM-dd", data.ctime);
			row[1]=data.operator;
			row[2]=data.requestSum+"";
			row[3]=data.requestCnt+"";
			row[4]=data.blockSum+"";
			row[5]=data.blockCnt+"";
			row[6]=data.domainCnt+"";
			row[7]=data.userCnt+"";
			row[8]=data.cltIpCnt+"";
			row[9]=data.localIpCnt+"";
			row[10]=data.signalCnt+"";
			dataList.add(row);
		}
		StringBuilder sb=new StringBuilder();
		for(String[] data: dataList)
		{
			for(int i=0; i<data.length; ++i)
			{
				// Inner quotes are doubled, and the field is quoted when it holds a comma or
				// quote, e.g. a"b becomes "a""b" and x,y becomes "x,y".
				String sv=data[i].replace("\"", "\"\"");
				if(sv.indexOf(',')>-1 || sv.indexOf('"')>-1)
				{
					sv='"'+sv+'"';
				}
				if(i>0) sb.append(',');
				sb.append(sv);
			}
			sb.append("\r\n");
		}
		// Header columns must stay in the same order as row indices 0 to 10 above.
		String csv="Time,Operator,Request-Sum,Request-Cnt,Block-Sum,Block-Cnt,Domain,User,Client-IP,Local-IP,Signal\r\n";
		csv+=sb.toString();
		// Returns whatever FileUtil.writeFile reports; the file goes into the web tmp directory
		// under the given name.
		return FileUtil.writeFile(AppPaths.wwwTmpPath + "/"+filename, csv);
	}
}
