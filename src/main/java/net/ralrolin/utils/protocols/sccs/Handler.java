package net.ralrolin.utils.protocols.sccs;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Parses cvs, svn and archive URLs for SCCS. URLStreamHandler's own parsing gives the host, port,
 * user info, path and query. These URLs are only parsed, never opened.
 */
public class Handler extends URLStreamHandler {

	protected URLConnection openConnection(URL url) throws IOException {
		throw new IOException("Can't open a connection to " + url);
	}
}
