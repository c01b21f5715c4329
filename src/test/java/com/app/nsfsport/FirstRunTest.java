/*
 * Walks a first start: splash timing, the role questions and the answer request they send, the
 * terms screen, the main screen reached after agreeing, and the flag that makes later starts skip
 * the questions. Each test builds screens itself from intents taken off the shadow queues, and
 * drives the main looper's clock to control the splash delay. The outputs checked are the server
 * log, the toast text, whether a screen is finishing and the pref written on success.
 */
package com.app.nsfsport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.app.nsfsport.activities.AnswersActivity;
import com.app.nsfsport.activities.NSFSportBaseActivity;
import com.app.nsfsport.activities.SplashActivity;
import com.app.nsfsport.activities.TermsConfirmActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyTypeface;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.prefs.Prefs;

/** Splash, first-run questions, terms, main screen. */
public class FirstRunTest extends ListingsTest {

	/** Launches the splash and returns the intent it hands over with after its 1750 ms. */
	private Intent splash() {
		Robolectric.buildActivity(SplashActivity.class).setup();
		// 1700 ms is just short of the delay, so nothing may have started yet; the next 50 ms
		// crosses it at 1750.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1700));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private Activity questions() {
		Intent next = splash();
		// With no answer saved yet, the splash must hand over to the questions screen.
		assertEquals(AnswersActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(AnswersActivity.class, next).setup().get();
	}

	private static void click(Activity activity, int... ids) {
		for (int id : ids)
			activity.findViewById(id).performClick();
	}

	@Test
	public void firstRunAnswersOpenTheMainScreenAndLaterStartsSkipThem() throws Exception {
		// A fixed device id lets the test check that the answer request carries it.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		Activity questions = questions();

		click(questions, R.id.tv_terms_and_condition);
		// The terms link starts its screen from the questions activity, so the intent is read from
		// that activity's shadow queue.
		Intent terms = shadowOf(questions).getNextStartedActivity();
		assertEquals(TermsConfirmActivity.class.getName(), terms.getComponent().getClassName());
		Activity termsScreen = Robolectric.buildActivity(TermsConfirmActivity.class, terms).setup().get();
		click(termsScreen, R.id.iv_close);
		assertTrue(termsScreen.isFinishing());

		// Ticking these two roles must send the answer 1,3, their numbers joined by a comma in
		// ascending order.
		click(questions, R.id.rl_professional_athlete, R.id.rl_trainer_or_coach, R.id.btn_agree);
		waitFor(() -> "Thank you".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("1,3", server.last("saveanswer").get("answer"));
		assertEquals("device-1", server.last("saveanswer").get("deviceId"));
		// The flag under this key turns true only after the service accepts the answer; the
		// refusal test below checks that it stays false otherwise.
		assertTrue(Prefs.getBoolean2(questions, "false", false));
		assertTrue(questions.isFinishing());
		Intent main = shadowOf(questions).getNextStartedActivity();
		assertEquals(NSFSportBaseActivity.class.getName(), main.getComponent().getClassName());
		Activity home = Robolectric.buildActivity(NSFSportBaseActivity.class, main).setup().get();
		// AppConfig's default font reaches the main screen's texts through ViewPump.
		Typeface font = ((TextView) home.findViewById(R.id.bottom_comapre_count)).getTypeface();
		// The shadow typeface records the asset path it was created from, and that path is what is
		// compared.
		assertEquals("Font/Roboto-Light.ttf", ((ShadowLegacyTypeface) Shadow.extract(font)).getFontDescription().getFamilyName());

		// With the flag now set, the same splash hands over to the main screen instead.
		assertEquals(NSFSportBaseActivity.class.getName(), splash().getComponent().getClassName());
	}

	@Test
	public void theSplashHandsOverOnceAfterAReturnAndNotAfterBack() {
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		// 1000 ms pass before the screen is left and 1750 ms after it returns. Exactly one
		// hand-over must follow, so the restart must not schedule a second one.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		splash.pause().stop().restart().start().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1750));
		assertEquals(AnswersActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		// A second queued intent here would mean the hand-over had been posted twice.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		splash = Robolectric.buildActivity(SplashActivity.class).setup();
		// Back, then destroy, before the delay ends must cancel the pending hand-over completely.
		splash.get().onBackPressed();
		splash.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1750));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void otherIsExclusiveBothWays() throws Exception {
		Activity questions = questions();
		EditText box = questions.findViewById(R.id.et_user_manual_question);
		// The free-text box starts disabled and is enabled only while Other is ticked.
		assertFalse(box.isEnabled());

		click(questions, R.id.rl_professional_athlete, R.id.rl_athletic_trainer, R.id.rl_other);
		// Ticking Other clears the roles that were ticked before it.
		assertFalse(((CheckBox) questions.findViewById(R.id.cb_selection1)).isChecked());
		assertFalse(((CheckBox) questions.findViewById(R.id.cb_selection7)).isChecked());
		assertTrue(box.isEnabled());

		// A role unticks Other again: the typed text stays in the box but is not sent.
		box.setText("Club physio");
		// Ticking a role after Other clears Other and disables the box again.
		click(questions, R.id.rl_dietitian);
		assertFalse(((CheckBox) questions.findViewById(R.id.cb_selection6)).isChecked());
		assertFalse(box.isEnabled());
		click(questions, R.id.btn_agree);
		waitFor(() -> server.last("saveanswer") != null);
		// Only the dietitian role is sent, as its number 4.
		assertEquals("4", server.last("saveanswer").get("answer"));
	}

	@Test
	public void agreeWithNothingToSendShowsAToastAndSendsNothing() throws Exception {
		Activity questions = questions();
		// Nothing is ticked, so the screen refuses before any request.
		click(questions, R.id.btn_agree);
		assertEquals("Please select any of the answers", ShadowToast.getTextOfLatestToast());

		// Other ticked with an empty box is the mistake the screen checks for itself.
		click(questions, R.id.rl_other, R.id.btn_agree);
		assertEquals("Please enter the detail", ShadowToast.getTextOfLatestToast());

		// A short sleep gives any stray request time to reach the server before the test asserts
		// that none arrived.
		Thread.sleep(300);
		assertTrue(server.received().isEmpty());
		assertFalse(questions.isFinishing());
		assertFalse(Prefs.getBoolean2(questions, "false", false));
	}

	@Test
	public void aRefusedAnswerKeepsTheQuestionsAndTheFlagUnset() throws Exception {
		Activity questions = questions();
		// Spaces pass the screen's empty check; the service refuses them.
		click(questions, R.id.rl_other);
		((EditText) questions.findViewById(R.id.et_user_manual_question)).setText("   ");
		click(questions, R.id.btn_agree);
		// This toast comes from the service's reply, so it is waited for rather than read at once.
		waitFor(() -> "Please choose an answer".equals(ShadowToast.getTextOfLatestToast()));
		// The spaces are sent exactly as typed, without trimming.
		assertEquals("   ", server.last("saveanswer").get("answer"));
		assertFalse(questions.isFinishing());
		assertFalse(Prefs.getBoolean2(questions, "false", false));
		// After a refusal no main screen is started and the questions stay open.
		assertNull(shadowOf(questions).getNextStartedActivity());
	}
}
