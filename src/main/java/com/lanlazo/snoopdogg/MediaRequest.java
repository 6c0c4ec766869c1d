package com.lanlazo.snoopdogg;

// a request for a track's media information, answered through its OperationListener
class MediaRequest {

	interface OperationListener {
		// the text the request failed on and its error code
		void onError(String text, int code);

		void onResult(MediaResult result);
	}
}
