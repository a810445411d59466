/*
 * Looks up a domain's remote categories over HTTP and maps them to local category ids as a BitSet.
 * The constructor loads a mapping file whose lines give a local id and the remote ids that map to
 * it. lookupDomain fetches the remote result, translates it through that map and returns null
 * whenever a step yields nothing. The thread's run loop rechecks the license every 60 seconds and
 * sets bypassFlag, which makes lookupDomain return null at once.
 */
package nxd.dictionary;

import java.net.IDN;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.AppPaths;
import app.core.LicenseManager;

import nxd.util.CommonUtil;
import nxd.util.DomainValidator;
import nxd.util.FileUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetSweeperCategoryLookup extends Thread {
	
	private static NetSweeperCategoryLookup instance = null;
	private Logger logger = null;
	
	private LicenseManager licenseManager = null;
	public boolean bypassFlag = false;
	public static final String[] hosts = {"catlookup.example"};
	
	private Map<Integer, Integer> categoryMap = null;
	private final int retryCount = 2;
	private final String apiUrl = "http://catlookup.example/webadmin/api/remoteadmin_urllookup.php?url=http://";
	
	private NetSweeperCategoryLookup() {
		setName("NetSweeperDic");
		logger = LoggerFactory.getLogger(getClass());
		licenseManager = LicenseManager.getInstance();
		categoryMap = new HashMap<>();
		loadCategories();
	}
	
	public static NetSweeperCategoryLookup getInstance() {
		if (instance == null) {
			instance = new NetSweeperCategoryLookup();
		}
		return instance;
	}
	
	public static List<String[]> loadEntries() {
		List<String[]> list = new ArrayList<>();
		// Each line is split on semicolons and the spaces around them; lines with fewer than four
		// fields are skipped, though only the first two are used here.
		String[] lines = FileUtil.readFile(AppPaths.netsweeperMapPath).trim().split("\n");
		for (String line : lines) {
			line = line.trim();
			String[] words = line.trim().split("\\s*;\\s*");
			if (words.length < 4) {
				continue;
			}
			list.add(words);
		}
		return list;
	}
	
	private void loadCategories() {
		List<String[]> entries = loadEntries();
		for (String[] words : entries) {
			int id = CommonUtil.toInt(words[0].trim());
			// The second field is a comma list of remote ids; each becomes a key for the first
			// field's local id, so a remote id listed under two local ids keeps the later one.
			String[] items = words[1].trim().split(",");
			for (String item : items) {
				categoryMap.put(CommonUtil.toInt(item.trim()), id);
			}
		}
	}
	
	private String categoryIdsOf(String cats) {
		StringBuilder sb = new StringBuilder();
		// For example "12,99" with 12 mapped to 3 and 99 unmapped builds ",3", and the leading
		// comma is stripped to "3"; with no mapped ids the result is "".
		String[] clist = cats.split(",");
		for (String cat : clist) {
			Integer categoryId = categoryMap.get(CommonUtil.toInt(cat));
			if (categoryId != null) sb.append(',').append(categoryId);
		}
		return sb.toString().replaceFirst("^,", "");
	}
	
	private String fetchCategory(String domain) {
		domain = domain.replaceFirst("www\\.", "");
		String url = apiUrl + domain;
		logger.debug("NSDdMQ, {}", url);
		String text = DomainValidator.fetchText(url, 2000);
		if (CommonUtil.isEmpty(text)) {
			logger.error("NSDdMQ, text == null!");
			return "";
		}
		logger.debug("NSDdMQ, text = {}", text);
		
		String[] lines = text.split("\n");
		for (String line : lines) {
			line = line.trim();
			if (!line.startsWith("Result:")) {
				continue;
			}
			// The category list is the second whitespace-separated token of the first line that
			// starts with "Result:".
			return line.split("\\s+")[1];
		}
		return "";
	}
	
	public BitSet lookupDomain(String domain) {
		if (bypassFlag) {
			logger.error("NSDf, bypass_flag == true!");
			return null;
		}
		logger.debug("NSDf, domain = {}", domain);
		
		try {
			if (!CommonUtil.isAscii(domain)) {
				domain = IDN.toASCII(domain);
			}
		} catch (Exception ex) {
			logger.error("NSDf, {}, {}", domain, ex.toString());
			return null;
		}
		
		String cats = fetchCategory(domain);
		if (CommonUtil.isValidResult(cats)) {
			String categoryIds = categoryIdsOf(cats);
			if (CommonUtil.isEmpty(categoryIds)) {
				return null;
			}
			return CommonUtil.toBitSet(categoryIds);
		}
		return null;
	}
	
	private void checkLicense() {
		if (!licenseManager.isEnterprise()) {
			logger.error("NSDcL, Not a valid license!");
			bypassFlag = true;
			return;
		}
		bypassFlag = false;
	}
	
	@Override
	public void run() {
		for (;;) {
			checkLicense();
			CommonUtil.sleep(60000);
		}
	}
}
