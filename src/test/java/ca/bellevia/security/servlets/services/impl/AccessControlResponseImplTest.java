/*
 * Checks the text form of a response and how the parser reads it back and answers lookups. The
 * form is "rc&accessCode&messages&@", with messages joined by "~".
 */
package ca.bellevia.security.servlets.services.impl;

import static org.junit.Assert.assertEquals;

import ca.bellevia.security.servlets.services.AccessControlResponse;

import java.util.Arrays;

import org.junit.Test;

public class AccessControlResponseImplTest {

	private final AccessControlResponseImpl parser = new AccessControlResponseImpl();

	@Test
	public void roundTrip() {
		AccessControlResponseFullImpl r = new AccessControlResponseFullImpl();
		r.setRC(false);
		r.setAccessCode("FAIL");
		r.addMessage("a=1");
		r.addMessage("b=2");
		// setRC(false) is written as "-1", and parsing the text gives back an equal response.
		assertEquals("-1&FAIL&a=1~b=2&@", r.toString());
		AccessControlResponse back = parser.parse(r.toString());
		assertEquals(r, back);
		assertEquals("FAIL", back.getAccessCode());
		assertEquals(Arrays.asList("a=1", "b=2"), back.getMessages());
	}

	@Test
	public void anyRcButZeroIsFailure() {
		// Any RC other than "0" reads back as "-1".
		assertEquals("-1", parser.parse("1&&&@").getRC());
		assertEquals("0", parser.parse("0&&&@").getRC());
	}

	@Test
	public void getMessageReadsQuotedAndPlainValues() {
		// Quotes around a value keep its "~" inside and are dropped by getMessage. An absent key
		// gives "" rather than null.
		AccessControlResponse r = parser.parse("0&&addr=\"1~2\"~cn=Bob&@");
		assertEquals("1~2", r.getMessage("addr"));
		assertEquals("Bob", r.getMessage("cn"));
		assertEquals("", r.getMessage("none"));
	}

	@Test
	public void getMessageMatchesWholeKeysOnly() {
		// Only whole keys match. "ID" skips "USERID=x", and "uid" matches neither the access code
		// nor the "uid=" inside "dn=uid=b".
		AccessControlResponse r = parser.parse("0&uid=a&USERID=x~dn=uid=b~ID=7&@");
		assertEquals("7", r.getMessage("ID"));
		assertEquals("", r.getMessage("uid"));
	}

	@Test
	public void repeatedKeysAreMerged() {
		// Repeated keys are joined with "~" in the Properties view.
		assertEquals("a~b", parser.parse("0&&ITAR=a~ITAR=b~x=1&@").getMessagesAsProperties().getProperty("ITAR"));
	}

	@Test
	public void removeMessageKeepsLongerKeys() {
		AccessControlResponseFullImpl r = (AccessControlResponseFullImpl)parser.parse("0&&CN=x~CNX=y~CN=z&@");
		// Both CN entries are removed, while CNX is kept.
		r.removeMessage("CN");
		assertEquals(Arrays.asList("CNX=y"), r.getMessages());
	}
}
