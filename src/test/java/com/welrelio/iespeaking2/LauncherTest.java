/*
 * Robolectric tests drive the launcher screen end to end: first-run setup and navigation,
 * rebuilding an outdated database while keeping progress, new-session resets, the rate prompt, the
 * voice-data check and the settings screen. Each test starts the app through TestSupport.startApp
 * and checks results through fresh IEDatabaseHandler instances, Robolectric shadows and the static
 * GlobalVars fields, not through the activity's own fields. The server is started by setUp before
 * every test.
 */
package com.welrelio.iespeaking2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.speech.tts.TextToSpeech;
import android.view.Menu;
import android.widget.Button;
import android.widget.TextView;

import com.welrelio.TestSupport;
import com.welrelio.iespeakingV2.IESettingsActivity;
import com.welrelio.iespeakingV2.OnlineFeedbackActivity;
import com.welrelio.iespeakingV2.Part1Activity;
import com.welrelio.iespeakingV2.Part2Activity;
import com.welrelio.iespeakingV2.TestListActivity;
import com.welrelio.modelv2.IEDatabaseHandler;
import com.welrelio.modelv2.IEQuestion;
import com.welrelio.modelv2.IETest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
	}

	@Test
	public void firstStartCopiesTheDatabaseAndEachButtonOpensItsScreen() {
		MainLauncherActivity launcher = TestSupport.startApp();
		IEDatabaseHandler db = new IEDatabaseHandler(launcher);
		// Version 31 is the same number the settings test later expects in its version label.
		assertEquals(31, db.getDBVersion());
		assertEquals(4, db.getListOfPart1Topics().size());
		db.close();
		assertTrue(new File(GlobalVars.gPracticeDataFolder).isDirectory());
		assertTrue(new File(GlobalVars.gTestDataFolder).isDirectory());

		// buttons and screens are parallel arrays, so buttons[i] must open screens[i]. P1 and P3
		// both lead to Part1Activity, so the order of entries matters and both arrays must keep
		// the same length.
		int[] buttons = {R.id.buttonMainP1, R.id.buttonMainP2, R.id.buttonMainP3, R.id.buttonMainDoATest,
				R.id.buttonMainReview, R.id.buttonMainSettings};
		Class<?>[] screens = {Part1Activity.class, Part2Activity.class, Part1Activity.class, TestListActivity.class,
				OnlineFeedbackActivity.class, IESettingsActivity.class};
		for (int i = 0; i < buttons.length; i++) {
			launcher.findViewById(buttons[i]).performClick();
			@SuppressWarnings("unchecked")
			Activity screen = TestSupport.next(launcher, (Class<Activity>) screens[i]);
			assertFalse(screen.isFinishing());
		}
	}

	@Test
	public void anOutdatedDatabaseIsRebuiltKeepingProgress() throws Exception {
		MainLauncherActivity launcher = TestSupport.startApp();
		IEDatabaseHandler db = new IEDatabaseHandler(launcher);
		// Records one of each kind of progress the rebuild must keep: a done Part 1 question,
		// unlocked tests, a user, a shown tip, and a practised T01 with one asked-and-done
		// question.
		db.markQuestion1DonePractising(1);
		db.enableAllTests();
		db.createUser("Ann", "1", "Ann_1");
		db.markTipShown("record", 1);
		IETest test = db.getTest("T01");
		// The questions must be loaded before nextQuestion can hand out the first one.
		test.Questions = db.getQuestionsOfTest("T01");
		test.markStartTime(launcher);
		IEQuestion q = test.nextQuestion();
		q.markAskedWhen4ATest(launcher);
		q.markDoneWhen4ATest(launcher);
		test.markDonePractising(launcher);
		SQLiteDatabase sql = db.getWritableDatabase();
		// Lowering the stored version to 29 makes the next start treat the database as outdated.
		// The rebuild is awaited with idleUntil until both version 31 and zero locked tests are
		// read back.
		sql.execSQL("UPDATE IEVersion SET Version=?", new Object[] {29});
		db.close();

		TestSupport.startApp();
		TestSupport.idleUntil(() -> new IEDatabaseHandler(launcher).getDBVersion() == 31
				&& new IEDatabaseHandler(launcher).getNumTestsLocked() == 0);
		db = new IEDatabaseHandler(launcher);
		// Each record made above is read back after the rebuild.
		assertEquals(1, db.getDoneQuestion1IDs().size());
		assertEquals("Ann_1", db.getUserName());
		assertTrue(db.getIETip("record").hasTipShown());
		assertEquals(1, db.getListOfDoneTests().size());
		assertEquals(1, db.getQuestionsOfTest("T01").get(0).DonePractising);
		db.close();
	}

	@Test
	public void newSessionFromTheMenuAndFromSettingsDeletesRecordingsAndProgress() throws Exception {
		MainLauncherActivity launcher = TestSupport.startApp();
		Menu menu = new RoboMenu(launcher);
		assertTrue(launcher.onCreateOptionsMenu(menu));
		// The options menu has nine items, and the new-session and exit items are looked up in it
		// below.
		assertEquals(9, menu.size());
		// Two rounds: i == 0 resets through the menu item, i == 1 through the settings button.
		// Each round must delete the recording, keep the practice folder and clear the done
		// questions.
		for (int i = 0; i < 2; i++) {
			File recording = new File(GlobalVars.gPracticeDataFolder, "question_1.m4a");
			assertTrue(recording.createNewFile());
			IEDatabaseHandler db = new IEDatabaseHandler(launcher);
			db.markQuestion1DonePractising(1);
			db.close();

			if (i == 0) {
				assertTrue(launcher.onOptionsItemSelected(menu.findItem(R.id.menu_main_newsession)));
			} else {
				launcher.findViewById(R.id.buttonMainSettings).performClick();
				TestSupport.next(launcher, IESettingsActivity.class)
						.findViewById(R.id.buttonIESettingsNewSession).performClick();
			}
			// The reset only happens after the confirmation's positive button. idleMainLooper then
			// runs the posted work before the checks.
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
			assertFalse(recording.exists());
			assertTrue(new File(GlobalVars.gPracticeDataFolder).isDirectory());
			assertEquals(0, new IEDatabaseHandler(launcher).getDoneQuestion1IDs().size());
		}
		assertTrue(launcher.onOptionsItemSelected(menu.findItem(R.id.menu_main_exit)));
		assertTrue(launcher.isFinishing());
	}

	@Test
	public void theRatePromptShowsOnTheTenthRunOnly() {
		MainLauncherActivity launcher = TestSupport.startApp();
		assertNull(ShadowDialog.getLatestDialog());
		IEDatabaseHandler db = new IEDatabaseHandler(launcher);
		// A stored count of 9 makes the next start the tenth run. The first start above showed no
		// dialog.
		db.updateNumTimesAppHasRun(9);
		db.close();

		MainLauncherActivity tenth = TestSupport.startApp();
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertNotNull(prompt);
		// Clearing the latest dialog lets the eleventh start prove that it shows none.
		ShadowDialog.reset();
		TestSupport.startApp();
		assertNull(ShadowDialog.getLatestDialog());

		// OK on the tenth run's prompt marks the app reviewed and opens the store page for this
		// package.
		prompt.findViewById(R.id.button_review_dialog_OK).performClick();
		assertTrue(new IEDatabaseHandler(launcher).hasAppReviewed());
		assertEquals("market://details?id=com.welrelio.iespeaking2", shadowOf(tenth).getNextStartedActivity().getDataString());
	}

	@Test
	public void aPassingVoiceDataCheckStartsSpeechInABritishVoice() {
		// A fake activity that answers the CHECK_TTS_DATA action is registered so the launcher's
		// check intent resolves. The UK locale is made available, and gIsTTSOK is cleared so the
		// test sees it set again.
		IntentFilter check = new IntentFilter("android.speech.tts.engine.CHECK_TTS_DATA");
		check.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(
				new ComponentName("tts", "tts.Check"));
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(
				new ComponentName("tts", "tts.Check"), check);
		ShadowTextToSpeech.addLanguageAvailability(Locale.UK);
		GlobalVars.gIsTTSOK = false;

		MainLauncherActivity launcher = TestSupport.startApp();
		Intent asked = shadowOf(launcher).getNextStartedActivityForResult().intent;
		assertEquals(check.getAction(0), asked.getAction());
		// Replying CHECK_VOICE_DATA_PASS makes the launcher create gTTS. Its init listener is then
		// called with SUCCESS by hand, after which the UK voice is chosen.
		shadowOf(launcher).receiveResult(asked, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
		assertNotNull(GlobalVars.gTTS);
		shadowOf(GlobalVars.gTTS).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertTrue(GlobalVars.gIsUKVoiceAvailable);
		assertTrue(GlobalVars.gIsTTSOK);
		assertEquals(Locale.UK, shadowOf(GlobalVars.gTTS).getCurrentLanguage());
	}

	@Test
	public void settingsShowTheVersionAndSendMailAndRatings() {
		MainLauncherActivity launcher = TestSupport.startApp();
		launcher.findViewById(R.id.buttonMainSettings).performClick();
		IESettingsActivity settings = TestSupport.next(launcher, IESettingsActivity.class);
		assertEquals("Version 2.31 (31)",
				((TextView) settings.findViewById(R.id.textViewIESettingsVersion)).getText().toString());

		settings.findViewById(R.id.buttonIESettingsSendFeedback).performClick();
		// The feedback button starts a chooser whose EXTRA_INTENT holds the ACTION_SEND mail.
		Intent chooser = shadowOf(settings).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Support Team<support@mail.example>", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		settings.findViewById(R.id.buttonIESettingsRateApp).performClick();
		assertEquals("market://details?id=com.welrelio.iespeaking2",
				shadowOf(settings).getNextStartedActivity().getDataString());
		// Rating from settings also marks the app as reviewed, as the prompt's OK does.
		assertTrue(new IEDatabaseHandler(settings).hasAppReviewed());
	}
}
