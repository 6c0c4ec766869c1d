package com.lanlazo.snoopdogg;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/*
	Reads what a remote track carries about its station: the ICY headers (icy-name, icy-br)
	its server sends with the stream. ShoutcastMetadata.empty() when it sends none, null
	when the track can't be reached.
*/
public class StreamMetadataTask extends MetadataTask<String> {

	public StreamMetadataTask(OnMetadataListener listener) {
		super(listener);
	}

	@Override
	protected ShoutcastMetadata doInBackground(String... urls) {
		try {
			HttpURLConnection connection = (HttpURLConnection)new URL(urls[0]).openConnection();
			try {
				if(connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				String name = connection.getHeaderField("icy-name");
				String bitrate = connection.getHeaderField("icy-br");
				if(name == null && bitrate == null) {
					return ShoutcastMetadata.empty();
				}
				// the server answered with a stream, so it is online
				ShoutcastMetadata metadata = new ShoutcastMetadata();
				metadata.onlineState = 1;
				metadata.stationName = name != null ? name : "";
				metadata.bitrate = bitrate != null ? Integer.parseInt(bitrate.trim()) : 0;
				return metadata;
			}
			finally {
				connection.disconnect();
			}
		}
		catch(IOException | NumberFormatException e) {
			return null;
		}
	}
}
