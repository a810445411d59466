/*
 * Checks the search and paging rules shared by the list DAOs, using the DaoTestHome helpers. Two
 * operators each get the same three users, so a search that reached across operators would double
 * the counts.
 */
package nxd.dao;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import nxd.data.UserData;
import nxd.data.WhitelistData;

/**
 * The search and paging rules of the list pages: a page's limit and number, one keyword that may
 * hold a quote, and a search that stays inside the operator.
 */
class DaoPagingTest extends DaoTestHome {

	@Test
	void searchStaysInsideTheOperatorAndQuotesAreText() {
		for (String op : new String[] { "one", "two" }) {
			sql("insert into operator(name) values(?)", op);
			for (String u : new String[] { "o'neil", "oscar", "paul" }) {
				sql("insert into user(name, description, op_id) values(?, 'x', (select id from operator where name = ?))", u, op);
			}
		}
		int one = count("select id from operator where name = 'one'");
		UserDao dao = new UserDao(one);
		// The quote inside the value is matched as text and returns exactly one user of operator
		// one.
		dao.searchOption.addKw("name", "o'n", SearchOption.CONTAINS);
		dao.searchOption.addKw("description", "o'n", SearchOption.CONTAINS);
		assertEquals(1, dao.selectCount());
		assertEquals("o'neil", dao.selectList().get(0).name);

		UserDao o = new UserDao(one);
		o.searchOption.addKw("name", "o", SearchOption.CONTAINS);
		// Keywords on different columns combine with OR. The name keyword alone matches two users,
		// the description keyword matches all three, and the count is 3.
		o.searchOption.addKw("description", "x", SearchOption.CONTAINS);
		assertEquals(3, o.selectCount());

		WhitelistDomainDao wl = new WhitelistDomainDao(one);
		wl.addKw("zzz");
		// The empty keyword added next to a non-matching one does not widen the search to every
		// row.
		wl.addKw("");
		assertEquals(0, wl.selectCount());
	}

	@Test
	void pagesStartAtOne() {
		for (int i = 0; i < 5; i++) {
			sql("insert into whitelist_kw(keyword) values(?)", "kw" + i);
		}
		WhitelistKeywordDao dao = new WhitelistKeywordDao();
		dao.limit = 2;
		dao.page = 1;
		List<WhitelistData> first = dao.selectList();
		assertEquals("kw0", first.get(0).keyword);
		// Pages count from 1: with a limit of 2, page 3 starts at the fifth row and holds only
		// kw4.
		dao.page = 3;
		assertEquals(1, dao.selectList().size());
		assertEquals("kw4", dao.selectList().get(0).keyword);
		// Page 0 is served as the first page.
		dao.page = 0;
		assertEquals(first.get(0).keyword, dao.selectList().get(0).keyword);
		assertEquals(5, dao.selectCount());

		UserDao all = new UserDao();
		// A limit of 0 returns every row, as many as selectCount reports.
		all.limit = 0;
		List<UserData> users = all.selectList();
		assertEquals(all.selectCount(), users.size());
	}
}
