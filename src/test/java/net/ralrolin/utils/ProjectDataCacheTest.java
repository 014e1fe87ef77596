/*
 * Checks that ProjectDataCache.lookup returns the entry whose files URI is the longest prefix of
 * the given URI, returns null when none fits, and forgets entries after reset.
 */
package net.ralrolin.utils;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ProjectDataCacheTest {

	@Test
	public void longestRegisteredPrefixWins() {
		ProjectDataCache cache = new ProjectDataCache();
		ProjectData outer = new ProjectData("svn://host/repos/");
		ProjectData inner = new ProjectData("svn://host/repos/trunk/lib");
		cache.add(outer);
		cache.add(inner);
		assertSame(inner, cache.lookup("svn://host/repos/trunk/lib/a/B.java"));
		assertSame(outer, cache.lookup("svn://host/repos/trunk/C.java"));
		// The registered URI ends in '/', yet the bare repository URI without it still finds that
		// entry.
		assertSame(outer, cache.lookup("svn://host/repos"));
		assertNull(cache.lookup("svn://other/repos/D.java"));
		cache.reset();
		assertNull(cache.lookup("svn://host/repos/trunk/C.java"));
	}
}
