package com.mivorio.dev265723.app277530;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.Reader;

/**
 * What a SHOUTcast server's /7.html status page says. A server without that page (Icecast) or with
 * an unreadable one gives the shared empty() instance.
 */
final class ServerStatus {
	private static final ServerStatus EMPTY = new ServerStatus(0, 0, 0, 0, 0, 0, "");

	private final int currentListeners;
	private final int status;
	private final int peakListeners;
	private final int maxListeners;
	private final int uniqueListeners;
	private final int bitrate;
	private final String description;

	private ServerStatus(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
			int bitrate, String description) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.description = description;
	}

	static ServerStatus empty() {
		return EMPTY;
	}

	/**
	 * Parses the page "<html><body>CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
	 * UNIQUELISTENERS,BITRATE,SONGTITLE</body></html>". The song title may hold commas and HTML
	 * escapes: EntityFilterReader makes its bare '&' well-formed and the XML parser decodes the
	 * references. Fewer than seven fields, a figure that is not a number or a page that can't be
	 * parsed give empty().
	 */
	static ServerStatus parse(Reader page) throws IOException {
		StringBuilder text = new StringBuilder();
		try {
			XmlPullParser parser = Xml.newPullParser();
			// Tolerates the unclosed tags and unknown entities of HTML.
			parser.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true);
			parser.setInput(new EntityFilterReader(page));
			boolean inBody = false;
			for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG || event == XmlPullParser.END_TAG) {
					if ("body".equalsIgnoreCase(parser.getName())) {
						inBody = event == XmlPullParser.START_TAG;
					}
				} else if (event == XmlPullParser.TEXT && inBody) {
					text.append(parser.getText());
				}
			}
		} catch (XmlPullParserException e) {
			return EMPTY;
		}
		String[] fields = text.toString().split(",", 7);
		if (fields.length < 7) {
			return EMPTY;
		}
		try {
			return new ServerStatus(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
					Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
					Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
		} catch (NumberFormatException e) {
			return EMPTY;
		}
	}

	/** STREAMSTATUS: 0 when the source is offline. */
	int getStatus() {
		return status;
	}

	int getCurrentListeners() {
		return currentListeners;
	}

	int getUniqueListeners() {
		return uniqueListeners;
	}

	int getPeakListeners() {
		return peakListeners;
	}

	int getMaxListeners() {
		return maxListeners;
	}

	int getBitrate() {
		return bitrate;
	}

	/** The song title on air, "" when none. */
	String getDescription() {
		return description;
	}
}
