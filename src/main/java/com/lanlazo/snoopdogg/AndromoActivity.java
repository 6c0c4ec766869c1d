package com.lanlazo.snoopdogg;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/*
	Base of the app's screens: sets the layout, puts the toolbar up as the action
	bar with an Up button when a parent screen can be reached, hands the toolbar's
	colour to onToolbarSwatchReady and asks for the ad a moment after start.
*/
public abstract class AndromoActivity extends AppCompatActivity {

	private static final long AD_LOAD_DELAY = 1000L;

	// finds a parent screen among the classes the activity names
	static class ParentChecker {

		// true when one of the activity's parent class names is another activity of this app
		boolean isReachable(AndromoActivity activity, String style) {
			String[] names = activity.getParentClassNamesArray();
			for(int i = 0; names != null && i < names.length; i++) {
				String className = activity.getPackageName() + "." + names[i];
				if(!className.equals(activity.getClass().getName())) {
					try {
						if(android.app.Activity.class.isAssignableFrom(Class.forName(className))) {
							return true;
						}
					}
					catch(ClassNotFoundException e) {
						// not part of this app
					}
				}
			}
			return false;
		}
	}

	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public void run() {
			onDelayedAdLoad();
		}
	};

	// sets the screen's layout
	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	// the toolbar's colour is known; a tint of -1 leaves the tint to the screen
	protected void onToolbarSwatchReady(int vibrantColor, int tint) {
	}

	public void onDelayedAdLoad() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if(isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if(toolbar != null) {
				setSupportActionBar(toolbar);
				ActionBar actionBar = getSupportActionBar();
				if(actionBar != null) {
					actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
				}
			}
		}
	}

	// runs once the screen's own onCreate has built its views
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if(isToolbarEnabled()) {
			onToolbarSwatchReady(ThemeUtil.getThemeColor(this, R.attr.colorPrimary), -1);
		}
		getWindow().getDecorView().postDelayed(delayedAdLoad, AD_LOAD_DELAY);
	}

	@Override
	protected void onDestroy() {
		getWindow().getDecorView().removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflated) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	protected void setToolbarTitle(int title) {
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null) {
			actionBar.setTitle(title);
		}
		else {
			setTitle(title);
		}
	}
}
