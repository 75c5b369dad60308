package com.mivorio.dev265723.app277530;

import java.net.URLConnection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class ConnectionFilter {

	private ConnectionFilter() {
	}

	/**
	 * True when a non-empty entry occurs, ignoring case, in the connection's URL (host included) or
	 * in one of its response headers as "name: value". Only the reply is looked at: request
	 * properties can't be read once connected.
	 */
	static boolean isBlocked(URLConnection c, List<String> entries) {
		StringBuilder seen = new StringBuilder(c.getURL().toString());
		for (Map.Entry<String, List<String>> header : c.getHeaderFields().entrySet()) {
			for (String value : header.getValue()) {
				seen.append('\n').append(header.getKey() != null ? header.getKey() + ": " + value : value);
			}
		}
		String text = seen.toString().toLowerCase(Locale.US);
		for (String entry : entries) {
			if (entry.length() > 0 && text.contains(entry.toLowerCase(Locale.US))) {
				return true;
			}
		}
		return false;
	}
}
