/*
 * Small stream and URL helpers: copying one stream into another, closing while logging instead of
 * throwing, and percent-encoding each segment of a slash-separated path.
 */
package net.ralrolin.utils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.log4j.Logger;

public class IoUtil {
	
	private static final Logger LOGGER = Logger.getLogger(IoUtil.class);
	
	public static final int DEFAULT_BUFFER_SIZE = 1024 * 16;

	/**
	 * Reads 16 KiB chunks until end of stream and returns the total byte count; neither stream is
	 * closed or flushed here.
	 */
	public static int copy(final InputStream in, final OutputStream out) throws IOException {
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        int n = 0;
        int totalCopied = 0;
        while (-1 != (n = in.read(buffer))) {
            out.write(buffer, 0, n);
            totalCopied += n;
        }
        return totalCopied;
    }
	
	/**
	 * A null argument is ignored, and every Throwable from close(), errors included, is logged as
	 * a warning rather than thrown.
	 */
	public static void safeClose(final Closeable in) {
		if (null != in) {
			try {
				in.close();
			}
			catch(Throwable e) {
	            LOGGER.warn("Exception during close: " + e.getMessage(), e);
			}
		}
	}

	
	/**
	 * Encodes the text between slashes and keeps the slashes, so "a b/c&d" gives "a+b/c%26d";
	 * URLEncoder uses form encoding, hence the plus sign.
	 */
	public static String encodeUri(String rawString) {
		int curOffset = 0;
		int endOffset = rawString.indexOf('/', curOffset);
		StringBuilder uri = new StringBuilder();
		
		while (endOffset != -1) {
			uri.append(urlEncode(rawString.substring(curOffset, endOffset)));
			uri.append('/');
			
			curOffset = endOffset + 1;
			endOffset = rawString.indexOf('/', curOffset);
		}
		
		uri.append(urlEncode(rawString.substring(curOffset)));
		
		return uri.toString();
	}

	public static String urlEncode(String pathElement) {
		try {
			return URLEncoder.encode(pathElement, "UTF-8");
		} catch (UnsupportedEncodingException e) { // won't happen with UTF-8
			LOGGER.error("Can't encode URL path element using UTF-8!");
			return pathElement;
		}
	}
}
