package net.ralrolin.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class WildcardUtils {

    private static final Logger LOGGER = Logger.getLogger(WildcardUtils.class);
    
	/**
	 * Converts wildcards with * and ? to pattern matching (for use with the Matcher class). Pattern.quote() is used to 
	 * do most of the heavy lifting, and then * and ? are converted to their regex types (.* and .).
	 * 
	 * @param wildcard
	 * @return pattern
	 */
	public static String convertToPattern(String wildcard) {
		// Pattern.quote wraps the whole text in \Q...\E. For "a*.txt" the steps give
		// \Qa\E.*\Q.txt\E and then ^\Qa\E.*\Q.txt\E$.
		String pattern = Pattern.quote(wildcard);
		pattern = pattern.replaceAll(Pattern.quote("*"), Matcher.quoteReplacement("\\E.*\\Q"));
		pattern = pattern.replaceAll(Pattern.quote("?"), Matcher.quoteReplacement("\\E.\\Q"));
		// Removes the empty \Q\E pairs left when a wildcard starts or ends with * or ?, e.g.
		// "*.txt" gives .*\Q.txt\E.
		pattern = pattern.replaceAll(Pattern.quote("\\Q\\E"), "");
		// Anchored, so the whole input must match, not just part of it.
		pattern = "^" + pattern + "$";
		
		return pattern;
	}
	
	/**
	 * Parses a comma-delimited string of wildcards into a list of patterns.
	 */
	public static List<Pattern> getPatterns(String wildcardsString) {
		// A null input gives an empty list that cannot be added to.
		if (wildcardsString == null) {
			return Collections.emptyList();
		}
		// Entries that are empty or blank after trimming, such as in "a,,b", are dropped.
		final String[] wildcardStrings = wildcardsString.split(",");
		List<Pattern> patterns = new ArrayList<Pattern>();
		for (String wildcard : wildcardStrings) {
			String trimmedWildcard = wildcard.trim();
			if (!trimmedWildcard.equals("")) {
	            LOGGER.info(trimmedWildcard);
	            patterns.add(Pattern.compile(convertToPattern(trimmedWildcard)));
			}
		}
		
		return patterns;
	}
}
