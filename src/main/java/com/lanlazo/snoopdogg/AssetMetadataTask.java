package com.lanlazo.snoopdogg;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/*
	A track in the app's assets is a plain file: it carries no station and no server
	status, so the task closes the asset and hands on ShoutcastMetadata.empty().
*/
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

	public AssetMetadataTask(OnMetadataListener listener) {
		super(listener);
	}

	@Override
	protected ShoutcastMetadata doInBackground(AssetFileDescriptor... descriptors) {
		try {
			descriptors[0].close();
		}
		catch(IOException e) {
			// nothing was read from it
		}
		return ShoutcastMetadata.empty();
	}
}
