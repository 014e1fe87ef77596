/*
 * Loads text resources from the classpath as UTF-8 strings, either one named file or every variant
 * of a base name across a fixed suffix list. Both public paths go through getTemplateOrNull, which
 * tries an absolute lookup relative to the given class, falls back to a class-relative one, and
 * returns null when neither exists; the callers turn that null or an empty result into
 * FileNotFoundException.
 */
package net.ralrolin.utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class Templates {

	/**
	 * Given a "basename", such as "ralrolin/assets/welcome", loads all templates corresponding to that basename.
	 * For example, "ralrolin/assets/welcome.html", "ralrolin/assets/welcome.json", etc.
	 * 
	 * @throws FileNotFoundException if no template with any known suffix exists
	 * @throws IOException
	 */
	public static Map<String, String> getTemplates(String basename) throws FileNotFoundException, IOException {
		return getTemplates(basename, Templates.class);
	}
	
	public static Map<String, String> getTemplates(String basename, Class c) throws FileNotFoundException, IOException {
		final String[] SUFFIXES = {"xml", "html", "json", "txt"};
		
		HashMap<String,String> result = new HashMap<String,String>();
		for (String suffix : SUFFIXES) {
			String filename = basename + "." + suffix;
			String template = getTemplateOrNull(filename, c);
			if (template != null) {
				// Keys are the bare suffix without the dot, e.g. "html".
				result.put(suffix, template);
			}
		}
		
		// For basename "a/welcome" with only welcome.html present, the map is {"html" ->
		// contents}; it throws only when none of the four suffixes resolve.
		if (result.size() == 0) {
			throw new FileNotFoundException(basename);
		}
		
		return result;
	}
	
	public static String getTemplate(String filename) throws FileNotFoundException, IOException {
		return getTemplate(filename, Templates.class);
	}
	
	public static String getTemplate(String filename, Class c) throws FileNotFoundException, IOException {
		String result = getTemplateOrNull(filename, c);
		if (result == null) {
			throw new FileNotFoundException("File " + filename + " could not be found on the classpath");
		}
		
		return result;
	}
	
	private static String getTemplateOrNull(String filename, Class c) throws IOException {
		// The leading slash resolves the name from the classpath root rather than from c's
		// package.
		InputStream is = c.getResourceAsStream("/" + filename);
		if (is == null) {
			is = c.getResourceAsStream(filename);
			if (is == null) {
				return null;
			}
		}
		
		InputStreamReader isr = new InputStreamReader(is, "UTF-8");
		try {
			StringBuffer result = new StringBuffer();
			char[] buffer = new char[4096];
			int len;
			while ((len = isr.read(buffer)) != -1) {
				result.append(buffer, 0, len);
			}
			
			return result.toString();
		} finally {
			IoUtil.safeClose(isr);
		}
	}
}
