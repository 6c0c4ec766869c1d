/*
 * Measures AspectRatioImageView with a drawable of intrinsic size 100 x 50 under an AT_MOST limit
 * of 200 x 300, and checks the size it derives from the drawable's 2:1 ratio. The fit attribute
 * picks the axis the size is taken from, and widthRatio with parentViewId make an ancestor's width
 * the cap instead.
 */
package com.lanlazo.snoopdogg;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	/**
	 * JUnit makes a new test instance per test, so each test gets its own activity.
	 */
	private final Activity activity = Robolectric.setupActivity(Activity.class);

	// a 100 x 50 drawable measured in 200 x 300 with the given fit flag and, optionally, a parent cap
	private AspectRatioImageView measure(String fit, String widthRatio, FrameLayout parent) {
		Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fit, fit);
		if(widthRatio != null) {
			// The ratio and the ancestor's id go in together; the id is the one the test parent is
			// given.
			attrs.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.parentViewId, "@+id/recycler");
		}
		AttributeSet set = attrs.build();
		AspectRatioImageView view = new AspectRatioImageView(activity, set);
		// A ColorDrawable has no intrinsic size of its own, so the overrides give it a fixed 2:1
		// shape.
		ColorDrawable drawable = new ColorDrawable(0xFF000000) {
			@Override
			public int getIntrinsicWidth() {
				return 100;
			}

			@Override
			public int getIntrinsicHeight() {
				return 50;
			}
		};
		view.setImageDrawable(drawable);
		if(parent != null) {
			parent.addView(view);
		}
		view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
		return view;
	}

	@Test
	public void sizeFollowsTheFlaggedAxis() {
		AspectRatioImageView width = measure("width", null, null);
		// Width flag: the width takes the 200 limit and the height follows as 200 * 50 / 100 =
		// 100.
		assertEquals(100, width.getMeasuredHeight());
		AspectRatioImageView height = measure("height", null, null);
		// Height flag: the height takes 300 and the width follows as 300 * 100 / 50 = 600, beyond
		// the 200 width limit.
		assertEquals(600, height.getMeasuredWidth());
		AspectRatioImageView both = measure("width|height", null, null);
		assertEquals(200, both.getMeasuredWidth());
		// Both flags: 200 x 100 fits inside 200 x 300.
		assertEquals(100, both.getMeasuredHeight());
	}

	@Test
	public void ancestorCapsTheAvailableWidth() {
		FrameLayout parent = new FrameLayout(activity);
		parent.setId(R.id.recycler);
		parent.setLayoutParams(new FrameLayout.LayoutParams(160, 400));
		AspectRatioImageView capped = measure("width", "0.5", parent);
		// The cap is the parent's 160 * 0.5 = 80, giving a height of 80 * 50 / 100 = 40.
		assertEquals(40, capped.getMeasuredHeight());
	}
}
