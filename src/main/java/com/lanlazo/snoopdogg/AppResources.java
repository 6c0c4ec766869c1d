package com.lanlazo.snoopdogg;

final class AppResources {

	private AppResources() {
	}

	static final class Styleable {

		// the attributes in the order AspectRatioImageView reads them: 0 fit flags (1 width, 2 height),
		// 1 height ratio, 2 parent view id, 3 width ratio (res/values/attrs.xml)
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

		private Styleable() {
		}
	}
}
