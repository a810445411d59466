/*
 * Reduces a URL to its host part and asks the DNS service, through CommandSender, for that
 * domain's category.
 */
package nxd.dao;

import nxd.data.DomainTestData;
import nxd.util.CommonUtil;

public class DomainTestDao extends FirstDao {
	private String lookupCategory(String domain) {
		return CommandSender.getDomainCategory(domain);
	}

	public DomainTestData test(String url) {
		DomainTestData d = new DomainTestData();
		if (CommonUtil.isNotEmpty(url)) {
			// domain
			// delete string before ://
			String domain = url.replaceFirst("^.*://", "");

			// delete string after /
			domain = domain.replaceFirst("/.*$", "");

			String category = this.lookupCategory(domain);

			d.domain = domain;
			d.category = category;
		}
		return d;
	}
}
