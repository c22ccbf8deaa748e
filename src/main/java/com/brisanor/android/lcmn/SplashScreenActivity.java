/*
 * Shows the splash image and starts a library sync. Once a SyncEvent arrives, it replaces itself
 * with the activity from getNavigateActivityClass(). The EventBus registration lasts from onCreate
 * until that event or onDestroy, whichever comes first. Small layouts are locked to portrait. On
 * API 33 and later the content view is kept from drawing, so the system splash stays up until this
 * activity finishes.
 */
package com.brisanor.android.lcmn;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.brisanor.android.cmn.BaseAppCompatActivity;
import com.brisanor.android.lcmn.events.SyncEvent;

import de.greenrobot.event.EventBus;

public class SplashScreenActivity extends BaseAppCompatActivity {
	private ImageView mImageView;

	/**
	 * Protected so a subclass can pick another destination; the default is LibraryActivity.
	 */
	protected Class getNavigateActivityClass() {
		return LibraryActivity.class;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.splash_screen_layout);

		if (!getResources().getBoolean(R.bool.is_large_layout)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// Registration comes before performSync, so a SyncEvent posted by that sync is not posted
		// before this activity is listening.
		EventBus.getDefault().register(this);

		mImageView = findViewById(R.id.splash_screen_image_view);
		updateImageView();

		LibraryCpgManager.getInstance().performSync();

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			keepSplashViewOn();

	}


	public void onEventMainThread(SyncEvent event){
		Intent intent = new Intent(this, getNavigateActivityClass());
		// CLEAR_TASK together with NEW_TASK empties the task before starting the destination, so
		// Back cannot return to the splash.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
				Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		// Unregistering here means the isRegistered check in onDestroy finds nothing left to
		// remove.
		EventBus.getDefault().unregister(this);
		finish();
	}

	@Override
	protected void onDestroy() {
		// Left before the sync ended, the splash no longer waits for it
		if (EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().unregister(this);
		super.onDestroy();
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		updateImageView();
	}

	/**
	 * Fetches the drawable again so a resource matching the new configuration is used; the null
	 * check covers a call made before the view is looked up.
	 */
	protected void updateImageView() {
		if (mImageView == null) return;
		mImageView.setImageDrawable(getResources().getDrawable(R.drawable.splash_screen));
	}


	/**
	 * Keeps the splash screen on by never letting the content view draw.
	 */
	protected void keepSplashViewOn() {
		findViewById(android.R.id.content).getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {
						// The listener is not removed, so this holds until onEventMainThread
						// finishes the activity.
						return false;
					}
				}
		);
	}
}
