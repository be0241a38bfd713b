/*
 * Covers the demo's time limit and its feedback survey. The first pause starts a reminder and
 * schedules an alarm. SurveyActivity shows a reminder or survey dialog chosen by the intent
 * action. Once the demo period is over, the start dialog offers feedback or exit and the
 * instrument takes no readings. Started activities are read back in order from the application
 * shadow, and the demo clock is moved by rewriting FirstRunTime before a pause and resume.
 */
package com.alrinor.colormeter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/* The demo's survey, its end, and exit */
public class DemoTest extends AppTestBase {
	/**
	 * 24 × 3600 × 1000 = 86 400 000 ms; being long, products such as 31 * DAY stay in long
	 * arithmetic.
	 */
	private static final long DAY = 24L * 3600L * 1000L;

	private SharedPreferences prefs() {
		return app.getSharedPreferences(app.mConfig.aoPrefRoot, 0);
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager)app.getSystemService(Context.ALARM_SERVICE));
	}

	/* The next activity the app started with this action, or null */
	private Intent started(String action) {
		Intent i;
		// Each call consumes an intent, so any intent skipped here is lost to later calls.
		while ((i = shadowOf(app).getNextStartedActivity()) != null)
			if (action.equals(i.getAction()) || (action.equals("exit")
			    && i.getComponent() != null && i.getComponent().getClassName().endsWith("ExitActivity")))
				return i;
		return null;
	}

	private SurveyActivity survey(String action) {
		// Builds the survey activity directly with the given action and runs it up to resumed.
		ActivityController<SurveyActivity> c = Robolectric.buildActivity(SurveyActivity.class,
		    new Intent(app, SurveyActivity.class).setAction(action)).setup();
		idle();
		return c.get();
	}

	private View dialog(SurveyActivity s, String tag) {
		// The dialog must exist; a missing tag throws here, unlike dialogView, which returns null.
		return ((DialogFragment)s.getFragmentManager().findFragmentByTag(tag)).getDialog().getWindow().getDecorView();
	}

	@Test
	public void surveyIsFound() {
		startApp();
		assertTrue(app.hasSurvey);
		assertTrue(menu().findItem(R.id.meas_feedback).isVisible());
		shadowOf(act).clickMenuItem(R.id.meas_feedback);
		assertNotNull(started("Feedback"));
	}

	@Test
	public void firstPauseRemindsAndSetsTheAlarm() {
		startApp();
		// The first pause starts Reminder1 and schedules an alarm three days ahead, checked to
		// within 5000 ms.
		ctl.pause();
		assertNotNull(started("Reminder1"));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		assertEquals(System.currentTimeMillis() + 3 * DAY, alarm.triggerAtTime, 5000);
		ctl.resume();		// Coming back cancels it
		assertNull(alarms().getNextScheduledAlarm());

		SurveyActivity s = survey("Reminder1");
		View d = dialog(s, "Reminder_dialog");
		// The first reminder offers Later but not Never, and FirstPause has been recorded by then.
		assertEquals(View.VISIBLE, d.findViewById(R.id.later_bu).getVisibility());
		assertEquals(View.GONE, d.findViewById(R.id.never_bu).getVisibility());
		assertTrue(prefs().getBoolean("FirstPause", false));

		s = survey("Reminder2");
		// Never on the second reminder marks the survey as sent, after which a pause neither
		// reminds nor sets an alarm.
		dialog(s, "Reminder_dialog").findViewById(R.id.never_bu).performClick();
		idle();
		assertTrue(prefs().getBoolean("SurveySent", false));
		ctl.pause();
		assertNull(started("Reminder1"));
		assertNull(alarms().getNextScheduledAlarm());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)		// Text that measures, so that a comment wraps
	public void surveyAsksSendsAndKeepsAnswers() {
		startApp();
		SurveyActivity s = survey("Feedback");
		View d = dialog(s, "Survey_dialog");
		Button send = d.findViewById(R.id.mail_bu);
		assertEquals(View.GONE, d.findViewById(R.id.meter_not_test_tx).getVisibility());
		// Answering no to the meter test shows the not-tested follow-up and hides the meter type.
		d.findViewById(R.id.meter_test_no).performClick();
		assertEquals(View.VISIBLE, d.findViewById(R.id.meter_not_test_tx).getVisibility());
		assertEquals(View.GONE, d.findViewById(R.id.meter_type_tx).getVisibility());
		for (int id : new int[] { R.id.lighting, R.id.no_otg_lead, R.id.buy_yes })
			d.findViewById(id).performClick();
		// Send stays disabled until the search answer is also given.
		assertFalse(send.isEnabled());
		d.findViewById(R.id.search).performClick();
		assertTrue(send.isEnabled());
		EditText comment = d.findViewById(R.id.comment_tx);
		// 20 copies of a 26-character sentence, 520 characters in all.
		comment.setText(new String(new char[20]).replace("\0", "A comment of some length. "));
		assertTrue(comment.getLineCount() > 1);		// It wraps within the field
		// The field keeps its measured width, so the long text did not widen the dialog.
		assertEquals(comment.getWidth(), comment.getMeasuredWidth());

		// Send starts a chooser that wraps the mail intent; the mail body lists the answers one
		// per line, then the survey is marked sent and the activity finishes.
		send.performClick();
		idle();
		Intent chooser = shadowOf(app).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(body, body.contains("Interest Area: lighting\nMeter Tested: test_no\nMeter Not Tested: no_otg_lead\n"));
		assertTrue(body, body.contains("Package: com.alrinor.colormeterdemo"));
		assertTrue(prefs().getBoolean("SurveySent", false));
		assertTrue(s.isFinishing());

		ActivityController<SurveyActivity> c = Robolectric.buildActivity(SurveyActivity.class,
		    new Intent(app, SurveyActivity.class).setAction("Feedback")).setup();
		idle();
		// A second survey: the buy_no answer and its reason field survive recreation, and Done
		// finishes the activity.
		dialog(c.get(), "Survey_dialog").findViewById(R.id.buy_no).performClick();
		c.recreate();
		idle();
		d = dialog(c.get(), "Survey_dialog");
		assertTrue(((android.widget.CompoundButton)d.findViewById(R.id.buy_no)).isChecked());
		assertEquals(View.VISIBLE, d.findViewById(R.id.no_buy_reason_tx).getVisibility());
		d.findViewById(R.id.done_bu).performClick();
		idle();
		assertTrue(c.get().isFinishing());
	}

	/* Resume with the first run so many days ago */
	private Dialog resumeAfter(long days) {
		// Moves the first run back by the given days; the pause and resume make the app check the
		// period again.
		prefs().edit().putLong("FirstRunTime", System.currentTimeMillis() - days * DAY).commit();
		ctl.pause();
		ctl.resume();
		idle();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void demoEndsAndStaysEnded() {
		startApp();
		// 31 days is past the period, so the start dialog's continue button offers feedback and
		// starts Feedback2.
		Dialog d = resumeAfter(31);
		assertEquals("Demo has finished", shadowOf(d).getTitle().toString());
		assertEquals("Provide Feedback", ((TextView)d.findViewById(R.id.continue_bu)).getText().toString());
		d.findViewById(R.id.continue_bu).performClick();
		idle();
		assertNotNull(started("Feedback2"));

		// With the survey sent, feedback is no longer offered, and retry/quit starts the exit
		// activity.
		prefs().edit().putBoolean("SurveySent", true).commit();
		startApp();
		d = ShadowDialog.getLatestDialog();
		assertEquals(View.GONE, d.findViewById(R.id.continue_bu).getVisibility());
		d.findViewById(R.id.retryquit_bu).performClick();
		idle();
		assertNotNull(started("exit"));

		prefs().edit().putLong("FirstRunTime", System.currentTimeMillis()).commit();		// A clock set back
		assertTrue(new AppConfig(app).aoDemoTimeout);		// and a restart
	}

	@Test
	public void endedDemoTakesNoMeasurement() {
		startApp();
		// With the demo over, neither Measure nor the refresh-rate request starts the instrument,
		// and no valid measurement exists.
		resumeAfter(31).onBackPressed();		// Back cancels "Demo has finished"
		idle();
		view(R.id.measure_bu).performClick();
		assertFalse(app.mInst.mBusy);
		shadowOf(act).clickMenuItem(R.id.request_measrefrate);
		assertFalse(app.mInst.mBusy);
		assertFalse(app.val.meas.isValid());
	}

	@Test
	public void surveyStartsInATaskOfItsOwn() throws Exception {
		ActivityInfo ai = app.getPackageManager().getActivityInfo(new ComponentName(app, SurveyActivity.class), 0);
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, ai.launchMode);
		// singleTask with an affinity other than the package's opens the survey in a task of its
		// own.
		assertNotEquals(app.getPackageName(), ai.taskAffinity);
	}

	@Test
	public void demoPeriod() {
		startApp();
		// 29 days is within the period and 30 days plus 60000 ms is past it, so the limit lies
		// between them.
		prefs().edit().putLong("FirstRunTime", System.currentTimeMillis() - 29 * DAY).commit();
		app.mConfig.checkDemoTimeout();
		assertFalse(app.mConfig.aoDemoTimeout);
		prefs().edit().putLong("FirstRunTime", System.currentTimeMillis() - 30 * DAY - 60000).commit();
		app.mConfig.checkDemoTimeout();
		assertTrue(app.mConfig.aoDemoTimeout);
		// Once aoDemoTimeout is set, it stays true through loading the reference and through the
		// loss of FirstRunTime.
		app.mConfig.loadConfigById(0);		// No setting brings it back
		prefs().edit().remove("FirstRunTime").commit();
		app.mConfig.checkDemoTimeout();
		assertTrue(app.mConfig.aoDemoTimeout);
	}
}
