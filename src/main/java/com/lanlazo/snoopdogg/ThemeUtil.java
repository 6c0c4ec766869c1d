package com.lanlazo.snoopdogg;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

final class ThemeUtil {

	private ThemeUtil() {
	}

	// the colour a theme attribute of the context names
	static int getThemeColor(Context context, int attr) {
		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		int color = values.getColor(0, Color.BLACK);
		values.recycle();
		return color;
	}

	// the resource a theme attribute refers to, or 0 when it is not set
	static int resolveThemeAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		if(context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	// the context's theme with the style res applied over it
	static Resources.Theme obtainTheme(Context context, int res) {
		Resources.Theme theme = context.getResources().newTheme();
		theme.setTo(context.getTheme());
		theme.applyStyle(res, true);
		return theme;
	}

	// the primary text colour of the theme, the colour of titles on it
	static int getTitleColor(Resources.Theme theme) {
		TypedArray values = theme.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
		int color = values.getColor(0, Color.WHITE);
		values.recycle();
		return color;
	}

	// the active tint faded by the theme's disabled alpha
	static int getInactiveColor(Resources.Theme theme, int activeTint) {
		TypedArray values = theme.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
		float alpha = values.getFloat(0, 0.5f);
		values.recycle();
		return (activeTint & 0x00FFFFFF) | (Math.round(Color.alpha(activeTint) * alpha) << 24);
	}
}
