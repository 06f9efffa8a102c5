/*
 * Maps a path's file extension to the content-type string sent in HTTP headers, falling back to
 * plain UTF-8 text for unknown extensions.
 */
package de.milaro.core.pojop.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class ContentType {

	public static final String CT_AJAX = "text/plain; charset=utf-8";
	public static final String CT_CSS = "text/css; charset=utf-8";
	public static final String CT_EVENT = "text/event-stream";
	public static final String CT_GIF = "image/gif";
	public static final String CT_HTML = "text/html; charset=utf-8";
	public static final String CT_ICO = "image/x-icon";
	public static final String CT_JPEG = "image/jpeg";
	public static final String CT_JS = "application/x-javascript; charset=utf-8";
	public static final String CT_PNG = "image/png";
	
	private static final Map<String, String> contentMap = new HashMap<String, String>();

	static {
		contentMap.put("css", CT_CSS);
		contentMap.put("gif", CT_GIF);
		contentMap.put("html", CT_HTML);
		contentMap.put("ico", CT_ICO);
		contentMap.put("jpeg", CT_JPEG);
		// Both spellings of the JPEG extension map to the same type.
		contentMap.put("jpg", CT_JPEG);
		contentMap.put("js", CT_JS);
		contentMap.put("png", CT_PNG);
	}

	public static String getCType(String path) {
		// Only the part after the last dot counts, e.g. "img/Logo.PNG" gives "PNG", lowercased to
		// "png", giving image/png.
		String[] parts = path.split("\\.");
		String cType = contentMap.get(parts[parts.length - 1].toLowerCase(Locale.ROOT));
		if (cType != null) {
			return cType;
		}

		// Reached for unlisted extensions and for paths without a dot, where the whole path is
		// looked up and misses.
		return CT_AJAX;
	}

}
