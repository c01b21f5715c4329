/*
 * Launches SplashActivity under Robolectric against the ListingsTest server and advances the main
 * looper past its start-up delay. It then builds whichever activity the splash started, using that
 * same intent, and prints that screen's class name and the visible text in its view tree.
 */
package com.app.nsfsport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.nsfsport.activities.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Starts the app as its host does (README): the launcher activity under Robolectric, against the listings
 * stand-in, then the screen that the app itself hands over to, printing which screen shows and its text.
 */
public class StartApp extends ListingsTest {

	@Test
	public void start() throws Exception {
		Robolectric.buildActivity(SplashActivity.class).setup();
		// Moves the main looper's clock on by 1750 ms so delayed messages posted up to then run.
		// If no activity has been started by that point, next is null and the following line
		// throws.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1750));
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
		Activity screen = Robolectric.buildActivity(type, next).setup().get();
		// Fifty rounds of idling with 20 ms real sleeps, about one second, give background work
		// time to post its results to the main looper and have them run before anything is
		// printed.
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		System.out.println("Screen: " + screen.getClass().getSimpleName());
		print(screen.getWindow().getDecorView());
	}

	/**
	 * Walks the tree depth-first and prints non-empty TextView text indented by two spaces. A view
	 * that is not VISIBLE is skipped together with all its children.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
