/*
 * Runs BatchGetAttrs against the service that the class rule starts once, with a fresh temporary
 * folder for each test. One test goes from an input file through execute to an output file and
 * parses it back into a table. The other goes from a list of user ids through execute to records,
 * then to a table.
 */
package ca.bellevia.security.chron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ca.bellevia.security.client.StandInService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.table.DefaultTableModel;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BatchGetAttrsTest {

	@ClassRule
	public static StandInService service = new StandInService();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void writesOneLineForEachUserFound() throws Exception {
		File in = folder.newFile("in.txt");
		File out = new File(folder.getRoot(), "out.txt");
		// Neither the "#" line nor the attrList line counts as a user, and "nobody" writes no
		// line, so exactly two lines come out.
		Files.write(in.toPath(), Arrays.asList("# users", "attrList=firstName~lastName", "jsmith", "abc123", "nobody"));
		assertTrue(BatchGetAttrs.execute(in, out.getPath(), service.client));
		assertEquals(Arrays.asList("firstName=John~lastName=Smith", "firstName=Ann~lastName=Brown"), Files.readAllLines(out.toPath()));
		assertEquals(2, BatchGetAttrs.parse(out).getRowCount());

		// With no attrList line in the file, the file run is expected to return false.
		Files.write(in.toPath(), Arrays.asList("jsmith"));
		assertFalse(BatchGetAttrs.execute(in, out.getPath(), service.client));
	}

	@Test
	public void turnsRecordsIntoATable() throws Exception {
		ArrayList records = BatchGetAttrs.execute(new ArrayList(Arrays.asList("jsmith", "mlee")), "firstName~address", service.client);
		DefaultTableModel table = BatchGetAttrs.parse(records);
		assertEquals("firstName", table.getColumnName(0));
		assertEquals("address", table.getColumnName(1));
		assertEquals(2, table.getRowCount());
		// The "~" inside the address value stays within one cell.
		assertEquals("12 Main St~Suite 4", table.getValueAt(0, 1));
		assertEquals("Mary", table.getValueAt(1, 0));
		// An attribute the user lacks gives a null cell, not an empty string.
		assertNull(table.getValueAt(1, 1));
	}
}
