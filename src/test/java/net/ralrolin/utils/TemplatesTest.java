/*
 * Loads text templates from the classpath, either one by its full resource name or all variants
 * sharing a base name as a map; a missing base name throws FileNotFoundException.
 */
package net.ralrolin.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;

import org.junit.Test;

public class TemplatesTest {

	@Test
	public void loadsTemplatesFromClasspath() throws IOException {
		assertEquals("Hello $name\n", Templates.getTemplate("templates/welcome.txt"));
		// Two variants are expected, one of them under the key "html".
		Map<String, String> templates = Templates.getTemplates("templates/welcome");
		assertEquals(2, templates.size());
		assertEquals("Hello <b>$name</b>\n", templates.get("html"));
		try {
			Templates.getTemplates("templates/missing");
			fail("expected FileNotFoundException");
		} catch (FileNotFoundException e) {
			// expected
		}
	}
}
