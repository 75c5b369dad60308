package com.mivorio.dev265723.app277530;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the SHOUTcast status page (/7.html) of a live stream's server. The listener gets
 * ServerStatus.empty() when the server has no such page (Icecast) or can't be reached.
 */
final class LiveStreamInfoTask extends TrackInfoTask {
	private final ServerStatusCallback listener;

	LiveStreamInfoTask(ServerStatusCallback listener) {
		this.listener = listener;
	}

	/** params[0] is the stream's URL; the page is read from the same host and port. */
	@Override
	protected Object doInBackground(Object[] params) {
		HttpURLConnection c = null;
		try {
			URL stream = new URL((String) params[0]);
			c = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html")
					.openConnection();
			c.setConnectTimeout(15000);
			c.setReadTimeout(15000);
			// A SHOUTcast v1 server sends the stream instead of the page to anything but a browser.
			c.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
			c.setRequestProperty("Connection", "close");
			String type = c.getContentType();
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK || type == null || !type.startsWith("text/html")) {
				return ServerStatus.empty();
			}
			return ServerStatus.parse(new InputStreamReader(c.getInputStream(), "UTF-8"));
		} catch (IOException e) {
			return ServerStatus.empty();
		} finally {
			if (c != null) {
				c.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		listener.onServerStatus((ServerStatus) result);
	}
}
