package de.milaro.core.base.util;

/**
 * Simple abstract helper to search byte arrays
 */
public abstract class PatternFinder {
	
	/**
	 * looks for a byte pattern inside a binary input
	 * @param object the binary input data
	 * @param pattern the binary input pattern
	 * @return offset inside data or -1 if not found
	 */
	public static int findPattern(byte[] object, byte[] pattern) {
		// Returns the first offset where the whole pattern matches. The pattern must be non-empty,
		// since pattern[0] is read.
		for (int i = 0; i < object.length; ++i)
			if (object[i] == pattern[0]) {
				int j = 1;
				for (; j < pattern.length; ++j) {
					if (i + j >= object.length || object[i + j] != pattern[j])
						break;
				}
				if (j >= pattern.length)
					return i;
			}
		return -1;
	}
	
}
