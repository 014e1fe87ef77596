/*
 * Tests that SCCS splits an svn or cvs URL into protocol, host, module, revision and file path,
 * and that it rejects bad query parameters and other schemes. It also checks the file-system path,
 * svn repository URL or CVS root derived from the URL.
 */
package net.ralrolin.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.junit.Test;

public class SCCSTest {

	/**
	 * Query keys m, r and f carry the module, revision and percent-encoded file path.
	 */
	private static final String SVN_URL = "svn://joe@svn.example.org:3690/repos/trunk?m=kernel&r=42&f=src/a%20b.c";

	@Test
	public void parsesUrl() throws IOException {
		SCCS sccs = new SCCS(SVN_URL);
		assertEquals("svn", sccs.getProtocol());
		assertEquals("svn.example.org", sccs.getHost());
		assertEquals("kernel", sccs.getModule());
		assertEquals("42", sccs.getRevision());
		assertEquals("src/a b.c", sccs.getFilePath());
	}

	@Test
	public void rejectsBadParametersAndSchemes() throws IOException {
		// In order: unknown key, repeated key, ".." in the module, an encoded ".." in the file
		// path, another unknown key, a value holding '=', a key with no value and an empty value.
		String[] malformed = {"svn://h/r?x=1", "svn://h/r?m=a&m=b", "svn://h/r?m=../a", "svn://h/r?f=a/%2E%2E/b",
				"svn://h/r?mm=a", "svn://h/r?m=a=b", "svn://h/r?m", "svn://h/r?m=&f=a"};
		for (String url : malformed) {
			try {
				new SCCS(url);
				fail("expected MalformedURLException for " + url);
			} catch (MalformedURLException e) {
				// expected
			}
		}
		try {
			new SCCS("http://h/r?m=a");
			fail("expected IOException");
		} catch (IOException e) {
			assertEquals("not a sccs url", e.getMessage());
		}
	}

	@Test
	public void derivesAddresses() throws Exception {
		SCCS svn = new SCCS(SVN_URL);
		// Host labels reversed, then two one-letter directories, the module and the decoded file
		// path.
		assertEquals("svn/org.example.svn/k/l/kernel/src/a b.c", svn.getFSPath());
		// The scheme becomes http and the query is dropped; user info, port and path are kept.
		assertEquals("http://joe@svn.example.org:3690/repos/trunk", svn.getSVNReposURL());
		try {
			svn.getCVSRoot();
			fail("expected SCCSException");
		} catch (SCCSException e) {
			// expected
		}

		SCCS cvs = new SCCS("cvs://cvs.example.org/cvsroot?m=tools&f=b.c");
		assertEquals(":pserver:cvs.example.org/cvsroot", cvs.getCVSRoot());
		try {
			cvs.getSVNReposURL();
			fail("expected SCCSException");
		} catch (SCCSException e) {
			// expected
		}
	}

	@Test
	public void acceptsJavaNetUrl() throws Exception {
		// Loads SCCS, whose static block registers the handler package, before new URL sees "svn".
		new SCCS(SVN_URL);
		// Here the svn Handler parses the URL, and SCCS reads the same fields from it as from the
		// string.
		SCCS sccs = new SCCS(new URL(SVN_URL));
		assertEquals("kernel", sccs.getModule());
		assertEquals("src/a b.c", sccs.getFilePath());
		assertEquals("http://joe@svn.example.org:3690/repos/trunk", sccs.getSVNReposURL());
	}
}
