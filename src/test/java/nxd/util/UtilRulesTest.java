/*
 * Pins the date, address, name, flag and bit helpers with fixed inputs. Only the current-minute
 * and five-minute checks read the clock.
 */
package nxd.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.BitSet;
import java.util.Calendar;

import org.junit.jupiter.api.Test;

class UtilRulesTest {

	@Test
	void dateArithmeticAndSeries() {
		// 2024 is a leap year, so 23:00 on 29 February plus 7200 seconds is 01:00 on 1 March.
		assertEquals("2024030101", DateUtil.addSeconds("yyyyMMddHH", "2024022923", 7200));
		// Later date first: 25 February to 5 March 2024 is 4 February days plus 5, which is 9.
		assertEquals(9, DateUtil.daysBetween("yyyyMMdd", "20240305", "20240225"));
		assertEquals("2024-02-25", DateUtil.reformat("yyyyMMdd", "yyyy-MM-dd", "20240225"));
		assertArrayEquals(new String[] {"2024010100", "2024010101", "2024010102"},
				DateUtil.range("yyyyMMddHH", "2024010100", 3600, 3));
		// The end is excluded, so hourly steps over one day give 24 values.
		assertEquals(24, DateUtil.rangeTo("yyyyMMddHH", "2024010100", "2024010200", 3600).length);
		// A negative step counts down from 10:00, giving 12 five-minute values that exclude 09:00.
		String[] down = DateUtil.listTimes("yyyyMMddHHmm", "202401011000", "202401010900", -300);
		assertEquals(12, down.length);
		assertEquals("202401011000", down[0]);
		Calendar c = Calendar.getInstance();
		int minute = DateUtil.currentMinute();
		assertTrue(minute >= 0 && minute < 1440);
		// The delta of 1 allows for the hour changing between the two clock reads.
		assertEquals(c.get(Calendar.HOUR_OF_DAY), minute / 60, 1);
		// The characters after the tenth are the minutes, and they must be a multiple of 5.
		assertEquals(0, Integer.parseInt(DateUtil.formatFiveMinuteSlot().substring(10)) % 5);
	}

	@Test
	void addressAndNameChecks() {
		assertTrue(DomainValidator.isValidIp("192.168.0.1"));
		assertFalse(DomainValidator.isValidIp("192.168.0.256"));
		assertTrue(DomainValidator.normalizeIp("10.0.0.9").compareTo(DomainValidator.normalizeIp("10.0.0.10")) < 0);
		assertEquals("192.168.0.1", DomainValidator.toIpAddress(CommonUtil.decode("c0a80001")));
		assertTrue(DomainValidator.isPrivatePtr("5.0.168.192.in-addr.arpa"));
		assertFalse(DomainValidator.isPrivatePtr("5.113.0.203.in-addr.arpa"));
		assertTrue(DomainValidator.isValid("localhost"));
		// isValid accepts a single-label name such as localhost, while isValidDomain rejects it.
		assertFalse(DomainValidator.isValidDomain("localhost"));
		assertTrue(DomainValidator.isValidDomain("www.example.com"));
		assertFalse(DomainValidator.isValid("bad..name"));
		assertEquals("example.com", DomainValidator.parentDomain("www.example.com"));
		assertTrue(DomainValidator.isValidEmail("admin@example.com"));
		assertFalse(DomainValidator.isValidEmail("admin@@example.com"));
	}

	@Test
	void flagsAndBits() {
		assertEquals("TRUE", CommonUtil.toFlag(true));
		assertTrue(CommonUtil.toBoolean("TRUE") && CommonUtil.toBoolean("1") && !CommonUtil.toBoolean("FALSE"));
		// Spaces are trimmed and the non-numeric x is skipped. The set bits are written back in
		// ascending order.
		BitSet bits = CommonUtil.toBitSet("3, 5,x,12");
		assertEquals("3,5,12", CommonUtil.encodeBits(bits));
		// Text that cannot be parsed gives 0.
		assertEquals(0, CommonUtil.toInt("abc"));
	}
}
