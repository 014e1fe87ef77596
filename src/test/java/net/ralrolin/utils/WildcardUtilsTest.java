/*
 * Checks wildcard-to-regex conversion and the splitting of a comma-separated list into patterns.
 */
package net.ralrolin.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.regex.Pattern;

import org.junit.Test;

public class WildcardUtilsTest {

	@Test
	public void matchesWildcards() {
		// '?' matches one character and '*' any run; '.' is literal and the whole name must match,
		// so "abcXtxt" and a ".bak" suffix fail.
		Pattern pattern = Pattern.compile(WildcardUtils.convertToPattern("a?c*.txt"));
		assertTrue(pattern.matcher("abc.txt").matches());
		assertTrue(pattern.matcher("axc-long.txt").matches());
		assertFalse(pattern.matcher("abc.txt.bak").matches());
		assertFalse(pattern.matcher("abcXtxt").matches());

		// Blank entries are dropped, leaving two, and parentheses stay literal.
		List<Pattern> patterns = WildcardUtils.getPatterns("*.java, ,,(x)");
		assertEquals(2, patterns.size());
		assertTrue(patterns.get(1).matcher("(x)").matches());
		assertTrue(WildcardUtils.getPatterns(null).isEmpty());
	}
}
