/*
 * Null-tolerant string helpers. Null, whitespace-only text and the literal text "null" all count
 * as blank. The other checks build on isNotBlank, and the transforming helpers return "" (or, for
 * some, null or the input) instead of throwing on blank input.
 */
package kr.ixtevio.lib.zoneplayer.util;

public class StringUtil {
	public static boolean isBlank(String str) {
		return !isNotBlank(str);
	}

	public static boolean isNotBlank(String str) {
		// The "null" test uses the untrimmed text, so "null" is blank but " null " is not.
		return str != null && str.trim().length() > 0 && !str.equals("null") ? true : false;
	}

	public static boolean equals(String str1, String str2) {
		// Two nulls match and a single null never does; otherwise surrounding whitespace is
		// ignored, so " a" equals "a ".
		return (str1 == null && str2 == null) || (str1 != null && str2 != null) && str1.trim().equals(str2.trim());
	}

	public static boolean startsWith(String str1, String str2) {
		return isNotBlank(str1) && isNotBlank(str2) && str1.startsWith(str2);
	}

	public static boolean contains(String str1, String str2) {
		return isNotBlank(str1) && isNotBlank(str2) && str1.contains(str2);
	}

	public static String replaceChars(String str, String oldChar, String newChar) {
		String ret = "";
		if (isNotBlank(str))
			ret = str.replace(oldChar, newChar);
		return ret;
	}

	public static boolean endsWith(String str1, String str2) {
		return isNotBlank(str1) && isNotBlank(str2) && str1.endsWith(str2);
	}

	/**
	 * Returns "" rather than str1 when the suffix is absent: "clip.mp4" with ".mp4" gives "clip",
	 * but "clip" with ".mp4" gives "".
	 */
	public static String removeEnd(String str1, String str2) {
		String ret = "";
		if (isNotBlank(str1) && isNotBlank(str2) && endsWith(str1, str2)) {
			ret = str1.substring(0, str1.length() - str2.length());
		}
		return ret;
	}

	public static String lowerCase(String str) {
		String ret = "";
		if (isNotBlank(str)) {
			ret = str.toLowerCase();
		}
		return ret;
	}

	/**
	 * A blank separator gives "", while a blank str or a missing separator gives null; "a/b/c"
	 * with "/" gives "c".
	 */
	public static String substringAfterLast(String str, String separator) {
		String ret = null;
		if (isBlank(separator)) {
			return "";
		}
		if (isNotBlank(str)) {
			int pos = str.lastIndexOf(separator);
			if (pos > -1) {
				ret = str.substring(pos + separator.length());
			}
		}
		return ret;
	}

	public static String substringBeforeLast(String str, String separator) {
		String ret = str;
		if (isBlank(separator)) {
			return ret;
		}
		if (isNotBlank(str)) {
			int pos = str.lastIndexOf(separator);
			if (pos > -1) {
				ret = str.substring(0, pos);
			}
		}
		return ret;
	}

	/**
	 * Tries the separators in order and keeps the first result that differs from str under the
	 * trimmed equals; if none matches, str is returned unchanged.
	 */
	public static String substringBeforeLast(String str, String... separator) {
		String ret = str;

		for (String sp : separator) {
			ret = substringBeforeLast(str, sp);
			if (!equals(ret, str)) {
				break;
			}
		}

		return ret;
	}
	
	public static String getExtension(String fileStr) {
		// fileStr must not be null. With no dot, lastIndexOf gives -1, so the whole string comes
		// back; "name." has an empty tail and yields null.
		String fileExtension = fileStr.substring(fileStr.lastIndexOf(".") + 1, fileStr.length());
		return isBlank(fileExtension) ? null : fileExtension;
	}
}
