/*
 * Calls each AuthenticatorClient service against the server that the class rule starts once, and
 * reads the replies as AccessControlResponse objects. RC "0" means success and "-1" means failure,
 * and messages are "key=value" strings read through getMessage or getMessagesAsProperties. Other
 * tests cover a port with nothing listening and the static helpers convertForURL and chunk.
 */
package ca.bellevia.security.client;

import static org.junit.Assert.assertEquals;

import ca.bellevia.security.servlets.services.AccessControlResponse;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AuthenticatorClientTest {

	@ClassRule
	public static StandInService service = new StandInService();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void authenticate() {
		AccessControlResponse pass = service.client.authenticate("jsmith", "secret1");
		assertEquals("0", pass.getRC());
		Properties p = pass.getMessagesAsProperties();
		assertEquals("RECOGNIZED", p.getProperty("LDAP"));
		// A user with several ITAR values gets them as one comma-joined value.
		assertEquals("ITAR-A,ITAR-B", p.getProperty("ITAR"));
		assertEquals("-1", service.client.authenticate("jsmith", "wrong").getRC());
	}

	@Test
	public void validateSendsLongListsInSeveralCallsAndMergesThem() {
		// This makes 151 items joined by "~": "4005678" first, then P1000 through P1149.
		StringBuffer items = new StringBuffer("4005678");
		for (int i = 0; i < 150; i++) {
			items.append("~P").append(1000 + i);
		}
		AccessControlResponse r = service.client.validate("ABC123", items.toString(), "dwg");
		Properties p = r.getMessagesAsProperties();
		// One property per item shows the partial replies were merged. The single failing item
		// turns both RC and access code to "-1", even though the P items pass.
		assertEquals(151, p.size());
		assertEquals("0", p.getProperty("P1149"));
		assertEquals("-1", p.getProperty("4005678"));
		assertEquals("-1", r.getRC());
		assertEquals("-1", r.getAccessCode());

		AccessControlResponse one = service.client.validate("ABC123", "4001234", "eris");
		assertEquals("0", one.getRC());
		// A one-item list gives exactly one message, "item=0".
		assertEquals("4001234=0", one.getMessages().get(0));
	}

	@Test
	public void validateCompany() {
		// The overall RC is "-1" because one of the two items fails, while each item keeps its own
		// result.
		AccessControlResponse r = service.client.validateCompany("ZETA", "4005678~4001234", "eris");
		assertEquals("-1", r.getRC());
		assertEquals("0", r.getMessagesAsProperties().getProperty("4005678"));
		assertEquals("-1", r.getMessagesAsProperties().getProperty("4001234"));
	}

	@Test
	public void uprofile() {
		Properties p = service.client.uprofile("mlee").getMessagesAsProperties();
		assertEquals("RECOGNIZED", p.getProperty("LDAP"));
		assertEquals("ITAR-C", p.getProperty("ITAR"));
	}

	@Test
	public void cprofile() {
		AccessControlResponse r = service.client.cprofile("ACME~FOO");
		assertEquals("RECOGNIZED", r.getMessage("ACME"));
		assertEquals("N", r.getMessage("FOO"));
	}

	@Test
	public void getAttrs() {
		AccessControlResponse r = service.client.getAttrs("jsmith", new String[] { "firstName", "email" });
		// Messages come back in the order the attributes were requested, not sorted.
		assertEquals(Arrays.asList("firstName=John", "email=jsmith@bellevia.example"), r.getMessages());
	}

	@Test
	public void getCompanyAttrs() {
		AccessControlResponse r = service.client.getCompanyAttrs("ACME", new String[] { "city", "name" });
		assertEquals(Arrays.asList("city=Montreal", "name=Acme Aero"), r.getMessages());
	}

	@Test
	public void dprofile() {
		assertEquals("ITAR-A", service.client.dprofile("4001234", "dwg").getMessage("4001234"));
		// An item with an ITAR value returns that value, a known item without one returns
		// "RECOGNIZED", and an unknown item returns "N".
		Properties p = service.client.dprofile("4001234~4009999~NOPE", "part").getMessagesAsProperties();
		assertEquals("ITAR-A", p.getProperty("4001234"));
		assertEquals("RECOGNIZED", p.getProperty("4009999"));
		assertEquals("N", p.getProperty("NOPE"));
		assertEquals("ITAR-C", service.client.dprofileAll("EC-100", "eris").getMessage("EC-100"));
		assertEquals("ITAR-B", service.client.dprofileObsolete("4005678", "eris").getMessage("4005678"));
	}

	@Test
	public void batchVPM() throws Exception {
		File in = folder.newFile("in.txt");
		File out = new File(folder.getRoot(), "out.csv");
		// The blank line writes nothing. A found user gets one "user,ITAR" line per ITAR value,
		// and an unknown user gets one "user,LDAP" line.
		Files.write(in.toPath(), Arrays.asList("jsmith", "", "nobody"));
		assertEquals("0", service.client.batchVPM(in.getPath(), out.getPath()).getRC());
		assertEquals(Arrays.asList("jsmith,ITAR-A", "jsmith,ITAR-B", "nobody,LDAP"), Files.readAllLines(out.toPath()));
	}

	@Test
	public void listItarData() {
		Properties p = service.client.listItarData("ITAR-B", "both").getMessagesAsProperties();
		assertEquals("jsmith", p.getProperty("userid"));
		assertEquals("ZETA", p.getProperty("companyCode"));
	}

	@Test
	public void keys() {
		// Keys are built as the type, then "::", then the item id.
		assertEquals("ITAR-C", service.client.keys().getMessage("sets::EC-100"));
	}

	@Test
	public void badgeCnAndRfcLookups() {
		assertEquals("John Smith", service.client.getCn("10001").getMessage("cn"));
		assertEquals("10003", service.client.getPwcBadge("mlee").getMessage("badge"));
		// A job number padded with spaces and given in lower case is expected to still resolve.
		assertEquals("RFC-7", service.client.getRfcIdForJob(" j100 ").getMessage("rfc"));
	}

	@Test
	public void reset() {
		assertEquals("0", service.client.reset().getRC());
	}

	@Test
	public void serviceNotAnswering() throws Exception {
		// Binding port 0 picks a free port, and closing the socket at once leaves nothing
		// listening there. The call must then come back with RC "-1" and only the client failure
		// message.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		AccessControlResponse r = new AuthenticatorClient("http://localhost:" + port + "/idac/").uprofile("jsmith");
		assertEquals("-1", r.getRC());
		assertEquals(Arrays.asList(AccessControlResponse.CLIENT_FAILURE_MESSAGE), r.getMessages());
	}

	@Test
	public void convertForURL() {
		// Every character is escaped, letters too, as "%" followed by two lowercase hex digits: a
		// is 61, space is 20, "~" is 7e and "," is 2c.
		assertEquals("%61%20%7e%2c", AuthenticatorClient.convertForURL("a ~,"));
	}

	@Test
	public void chunk() {
		// Sublists keep the input order and each holds the given count: four items by two make two
		// lists, and two items by one make two lists.
		assertEquals(Arrays.asList(Arrays.asList("a", "b"), Arrays.asList("c", "d")), AuthenticatorClient.chunk(Arrays.asList("a", "b", "c", "d"), 2));
		assertEquals(Arrays.asList(Arrays.asList("a"), Arrays.asList("b")), AuthenticatorClient.chunk(Arrays.asList("a", "b"), 1));
	}
}
