package com.app.nsfsport.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import app.prefs.Prefs;

import com.app.nsfsport.R;

public class SplashActivity extends Activity {

	private Handler handler;
	private Intent nextIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (handler == null)
			handler = new Handler();

		// Each resume posts a fresh 1750 ms delay before leaving the splash.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Finishing removes the splash from the back stack, so Back from the next screen
				// does not return here.
				finish();
				// Only a stored true for the key "false" skips to the main screen. A missing value
				// defaults to false, which opens AnswersActivity.
				if (Prefs.getBoolean2(getApplicationContext(), "false", false)) {
					nextIntent = new Intent(SplashActivity.this, NSFSportBaseActivity.class);
				} else {
					nextIntent = new Intent(SplashActivity.this, AnswersActivity.class);
				}
				startActivity(nextIntent);
				finish();
				overridePendingTransition(R.anim.fadein, R.anim.fadeout);
			}
		}, 1750);
	}

	// Drops the pending hand-over, so leaving the splash starts no screen; the next resume posts it again.
	@Override
	protected void onPause() {
		super.onPause();
		handler.removeCallbacksAndMessages(null);
	}
}
