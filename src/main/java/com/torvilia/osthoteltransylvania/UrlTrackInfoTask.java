package com.torvilia.osthoteltransylvania;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Given a stream's URL, GETs the status page /7.html of its server, whose body holds seven
 * comma-separated values, the last the song playing now: "3,1,5,100,3,128,Song". Error codes: -1
 * the page has no body, -2 no answer (html is null), -3 the body has too few values.
 */
final class UrlTrackInfoTask extends AsyncTask<String, Void, TrackData> {
	
	interface TrackListener {
		void onTrackInfo(TrackData trackInfo);
		void onError(String html, int errorCode);
	}
	
	private final TrackListener listener;
	private String html;
	private int errorCode;
	
	UrlTrackInfoTask(TrackListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackData doInBackground(String... urls) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(urls[0]), "/7.html").openConnection();
			try {
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream page = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
					page.write(buffer, 0, read);
				}
				in.close();
				html = page.toString("UTF-8");
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			errorCode = -2;
			return null;
		}
		String lower = html.toLowerCase(Locale.ROOT);
		int start = lower.indexOf("<body>");
		int end = lower.indexOf("</body>");
		if ((start < 0) || (end < start)) {
			errorCode = -1;
			return null;
		}
		// A song title may hold commas, so the split stops at the seventh value.
		String[] values = html.substring(start + 6, end).split(",", 7);
		if (values.length < 7) {
			errorCode = -3;
			return null;
		}
		return new TrackData(values[6]);
	}

	@Override
	protected void onPostExecute(TrackData trackData) {
		if (trackData != null) {
			listener.onTrackInfo(trackData);
		}
		else {
			listener.onError(html, errorCode);
		}
	}

}
