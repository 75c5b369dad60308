/*
 * Opens HTTP connections, checks the type of their reply and copies the reply body into a file.
 * openConnection sets the timeouts, redirect following and the optional Accept and User-Agent
 * headers, then connects before returning. download reads such a connection to its end and
 * disconnects it afterwards, so a connection serves one download.
 */
package com.mivorio.dev265723.app277530;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

final class NetworkUtils {

	static HttpURLConnection openConnection(String url, String acceptTypes, String userAgent, int connectTimeoutMs, int readTimeoutMs) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(connectTimeoutMs);
		conn.setReadTimeout(readTimeoutMs);
		conn.setInstanceFollowRedirects(true);
		if (acceptTypes != null) {
			conn.setRequestProperty("Accept", acceptTypes);
		}
		if (userAgent != null) {
			conn.setRequestProperty("User-Agent", userAgent);
		}
		// Connecting here makes an unreachable host fail as an IOException from this call rather
		// than at the first read.
		conn.connect();
		return conn;
	}

	/**
	 * Whether the reply's content type, without its parameters, is one of types.
	 */
	static boolean hasContentType(HttpURLConnection conn, Collection types) {
		String type = conn.getContentType();
		if (type == null) {
			return false;
		}
		// Parameters are cut off before comparing: "Text/HTML; charset=UTF-8" becomes "text/html"
		// and matches a types entry "TEXT/html".
		int semicolon = type.indexOf(';');
		if (semicolon >= 0) {
			type = type.substring(0, semicolon);
		}
		type = type.trim().toLowerCase(Locale.US);
		for (Object t : types) {
			if (type.equals(String.valueOf(t).toLowerCase(Locale.US))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Copies the reply into outFile. A stopped or failed download leaves no partial file.
	 */
	static void download(HttpURLConnection conn, File outFile, DownloadListener listener) throws IOException {
		InputStream in = null;
		OutputStream out = null;
		boolean complete = false;
		try {
			in = conn.getInputStream();
			out = new FileOutputStream(outFile);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				listener.addDownloaded(n);
				// getContentLength returns -1 when the server sends no length, so the listener may
				// be given -1.
				if (listener.isStopped(conn.getContentLength())) {
					break;
				}
			}
			// complete is true only when the stream reached its end; a stop or an exception leaves
			// it false, and the finally block then deletes the file.
			complete = n == -1;
		} finally {
			if (out != null) {
				out.close();
			}
			if (in != null) {
				in.close();
			}
			conn.disconnect();
			if (!complete) {
				outFile.delete();
			}
		}
	}
}
