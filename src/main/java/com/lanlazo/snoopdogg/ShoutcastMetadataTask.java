package com.lanlazo.snoopdogg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/*
	Reads the status of a live stream's Shoutcast (v1) server: its status page
	http://host:port/7.html and the station name from the stream's icy-name header.
	null on any failure.
*/
public class ShoutcastMetadataTask extends MetadataTask<String> {

	public ShoutcastMetadataTask(OnMetadataListener listener) {
		super(listener);
	}

	@Override
	protected ShoutcastMetadata doInBackground(String... urls) {
		try {
			URL stream = new URL(urls[0]);
			ShoutcastMetadata metadata = parse(read(new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html")));
			if(metadata != null) {
				HttpURLConnection connection = (HttpURLConnection)stream.openConnection();
				String name = connection.getHeaderField("icy-name");
				connection.disconnect();
				metadata.stationName = name != null ? name : "";
			}
			return metadata;
		}
		catch(IOException e) {
			return null;
		}
	}

	private static String read(URL url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection)url.openConnection();
		try {
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			while((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return out.toString("UTF-8");
		}
		finally {
			connection.disconnect();
		}
	}

	/**
	 * The body of 7.html is "currentListeners,status,peakListeners,maxListeners,
	 * uniqueListeners,bitrate,songTitle"; the song title may hold commas. null when the page
	 * has no such body.
	 */
	static ShoutcastMetadata parse(String page) {
		String lower = page.toLowerCase();
		int start = lower.indexOf("<body>");
		int end = lower.indexOf("</body>");
		if(start < 0 || end < start) {
			return null;
		}
		String[] fields = page.substring(start + 6, end).split(",", 7);
		if(fields.length < 6) {
			return null;
		}
		ShoutcastMetadata metadata = new ShoutcastMetadata();
		try {
			metadata.currentListeners = Integer.parseInt(fields[0].trim());
			metadata.onlineState = Integer.parseInt(fields[1].trim());
			metadata.peakListeners = Integer.parseInt(fields[2].trim());
			metadata.maxListeners = Integer.parseInt(fields[3].trim());
			metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
			metadata.bitrate = Integer.parseInt(fields[5].trim());
		}
		catch(NumberFormatException e) {
			return null;
		}
		return metadata;
	}
}
