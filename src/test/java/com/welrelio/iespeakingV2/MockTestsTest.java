/*
 * Robolectric tests drive a test from the launcher's Do a Test button through TestListActivity,
 * which asks questions and records answers. They go on to TestReviewDetailsActivity, which replays
 * those answers, and SampleTestActivity, which downloads and replays model answers. Media is
 * simulated: each recorder output path and each downloaded mp3 gets a 3 s
 * ShadowMediaPlayer.MediaInfo, and runUntil advances the main looper in 500 ms steps so speech and
 * playback can end. trackPlayers collects every ShadowMediaPlayer created so that isPlaying can
 * tell which file is sounding. The helpers chain as follows: reviewOfTakenTest takes T01 and opens
 * its review, openSamples passes the disclaimer, and downloadSamples fetches and registers the
 * sample files.
 */
package com.welrelio.iespeakingV2;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.welrelio.TestSupport;
import com.welrelio.iespeaking2.GlobalVars;
import com.welrelio.iespeaking2.IEStoreActivity;
import com.welrelio.iespeaking2.MainLauncherActivity;
import com.welrelio.iespeaking2.R;
import com.welrelio.modelv2.IEDatabaseHandler;
import com.welrelio.modelv2.IEQuestion;
import com.welrelio.modelv2.IETest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The mock-test screens: taking a test, its review, sample answers, done tests. */
@RunWith(RobolectricTestRunner.class)
public class MockTestsTest {
	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
	}

	@Test
	public void doATestAsksRecordsEachAnswerAndMarksTheTestDone() throws Exception {
		List<ShadowMediaPlayer> players = trackPlayers();
		MainLauncherActivity launcher = TestSupport.startApp();
		// An engine with an empty init listener is put into the shared gTTS so questions are
		// spoken. With it, the preparation row is spoken and not recorded.
		GlobalVars.gTTS = new TextToSpeech(launcher, status -> {});
		TestListActivity list = openTestList(launcher);
		List<String> recorded = takeTest(list, 0);

		// T01's rows 1..7; row 4 is the Part 2 preparation (60 s): spoken, not recorded
		List<String> expected = new ArrayList<>();
		// Built as folder + "answer_" + id + ".m4a", in the order the recorder is expected to use
		// them.
		for (int id : new int[] {1, 2, 3, 5, 6, 7}) expected.add(GlobalVars.gTestDataFolder + "answer_" + id + ".m4a");
		assertEquals(expected, recorded);
		IEDatabaseHandler db = new IEDatabaseHandler(list);
		for (IEQuestion q : db.getQuestionsOfTest("T01")) {
			assertNotNull("asked " + q.ID, q.AskedWhen);
			// Every row is asked, but only rows other than 4 get a DoneWhen.
			assertEquals("done " + q.ID, q.ID != 4, q.DoneWhen != null);
		}
		assertEquals("T01", db.getListOfDoneTests().get(0).TestID);
		db.close();
		ListView bubbles = list.findViewById(R.id.listViewDoATest);   // question, answer, ...
		// Position 0 is T01's first question and position 1 its answer, so this play image must
		// start answer_1.
		bubbles.getAdapter().getView(1, null, bubbles).findViewById(R.id.imageViewDoATestListRow).performClick();
		assertTrue(isPlaying(players, expected.get(0)));

		button(list, R.id.buttonDoATest).performClick();   // "Close": back to the list
		ListView tests = list.findViewById(R.id.listViewTestList);
		assertEquals(View.VISIBLE, tests.getVisibility());
		assertTrue(((IETest) tests.getAdapter().getItem(0)).hasDone());
		// A done test's row starts the review with its TestID instead of running the test again.
		tapRow(tests, 0);
		Intent review = shadowOf(list).getNextStartedActivity();
		assertEquals(TestReviewDetailsActivity.class.getName(), review.getComponent().getClassName());
		assertEquals("T01", review.getStringExtra("TestID"));
		// Row 1 is T02. Tapping it starts a fresh run on the same activity, which the button's
		// "Stop answering" label shows.
		tapRow(tests, 1);   // a second test on the same screen
		assertEquals("Stop answering", button(list, R.id.buttonDoATest).getText().toString());
	}

	@Test
	public void withoutSpeechThePreparationRowIsSkippedAndTheTimeCapEndsAnAnswer() throws Exception {
		TestListActivity list = openTestList(TestSupport.startApp());
		tapRow(list.findViewById(R.id.listViewTestList), 1);   // T02: rows 8..13, 11 is the preparation
		idle();
		// No engine is installed here, so the first row of T02 is already recording after a single
		// idle.
		assertEquals(GlobalVars.gTestDataFolder + "answer_8.m4a", shadowOf(recorder(list)).getOutputPath());
		// 19 s and then 1 s straddle the 20 s cap: at 19 s answer_8 is still recording, and at 20
		// s the recorder has moved on to answer_9.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
		assertTrue("still answering within the 20 s cap", shadowOf(recorder(list)).getOutputPath().endsWith("answer_8.m4a"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(shadowOf(recorder(list)).getOutputPath().endsWith("answer_9.m4a"));
		// These two clicks end answers 9 and 10. The preparation row 11 is skipped without speech,
		// so answer_12 is recorded next.
		button(list, R.id.buttonDoATest).performClick();
		idle();
		button(list, R.id.buttonDoATest).performClick();
		idle();
		assertTrue(shadowOf(recorder(list)).getOutputPath().endsWith("answer_12.m4a"));

		IEDatabaseHandler db = new IEDatabaseHandler(list);
		List<IEQuestion> qs = db.getQuestionsOfTest("T02");
		db.close();
		// Index 0 (ID 8) ended by the cap, index 3 (ID 11) was asked but never done, and index 4
		// (ID 12) is still recording.
		assertNotNull(qs.get(0).DoneWhen);
		assertNotNull(qs.get(3).AskedWhen);
		assertNull(qs.get(3).DoneWhen);
		assertNull(qs.get(4).DoneWhen);
	}

	@Test
	public void aLockedTestOpensTheStoreAndTheListReloadsAfterAPurchase() {
		TestListActivity list = openTestList(TestSupport.startApp());
		ListView tests = list.findViewById(R.id.listViewTestList);
		assertEquals("T03", ((IETest) tests.getAdapter().getItem(2)).TestID);
		tapRow(tests, 2);
		ShadowActivity.IntentForResult store = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(IEStoreActivity.class.getName(), store.intent.getComponent().getClassName());
		// The store is opened with PartNo 0, and the answer button stays GONE because no test
		// began.
		assertEquals(0, store.intent.getIntExtra("PartNo", -1));
		assertEquals("no test started", View.GONE, list.findViewById(R.id.buttonDoATest).getVisibility());

		IEDatabaseHandler db = new IEDatabaseHandler(list);
		db.enableAllTests();   // what a purchase in the store does
		db.close();
		// The adapter keeps the IETest objects it was built with, so the database change shows
		// only after the store's RESULT_OK reply reloads the list.
		assertFalse(((IETest) tests.getAdapter().getItem(2)).isTestEnabled());
		shadowOf(list).receiveResult(store.intent, Activity.RESULT_OK, new Intent());
		assertTrue(((IETest) tests.getAdapter().getItem(2)).isTestEnabled());
	}

	@Test
	public void reviewReplaysQuestionsAndAnswersAndShowQuestionsListsResponseLengths() throws Exception {
		List<ShadowMediaPlayer> players = trackPlayers();
		TestReviewDetailsActivity review = reviewOfTakenTest().get();
		Button start = button(review, R.id.buttonTestReviewDetailsStart);
		start.performClick();
		runUntil(() -> "Close".contentEquals(start.getText()));
		ListView lv = review.findViewById(R.id.listViewTestReviewDetails);
		String a = "[Response: 3s]";   // each recorded answer lasts 3 s
		// "3s" comes from the 3000 ms MediaInfo that takeTest registered for each answer file.
		assertEquals(t01(a, a, a, a, a, a), bubbles(lv));

		button(review, R.id.buttonTestReviewDetailsShowQuestions).performClick();
		// Show Questions rebuilds the bubbles without replaying, then the button returns to
		// "Start".
		TestSupport.idleUntil(() -> "Start".contentEquals(start.getText()));
		assertEquals(t01(a, a, a, a, a, a), bubbles(lv));
		// an answer's row drawn again for a question: a tap on its text plays nothing
		View recycled = lv.getAdapter().getView(0, lv.getAdapter().getView(1, null, lv), lv);
		recycled.findViewById(R.id.textViewTestReviewDetails).performClick();
		assertFalse(isPlaying(players, GlobalVars.gTestDataFolder + "answer_1.m4a"));
		playRowTwice(players, lv, GlobalVars.gTestDataFolder + "answer_1.m4a");
	}

	@Test
	public void doneTestsMenuShowsTheFeedbackCountsAndItsRowsOpenTheReview() throws Exception {
		MainLauncherActivity launcher = TestSupport.startApp();
		// Row 1 of the list is T02.
		takeTest(openTestList(launcher), 1);   // T02
		// this user shared an answer to question 1 and another user answered it as well
		String me = "Me_" + System.nanoTime();
		TestSupport.shareAs(me, 1);
		TestSupport.shareAs("Other_" + System.nanoTime(), 1);
		IEDatabaseHandler db = new IEDatabaseHandler(launcher);
		db.createUser("Me", "1", me);
		db.close();

		// A new launcher is built directly so it asks for counts on creation, and the test waits
		// until the badge becomes visible.
		MainLauncherActivity again = Robolectric.buildActivity(MainLauncherActivity.class).setup().get();
		TestSupport.idleUntil(() -> again.findViewById(R.id.textViewMainNumFeedback).getVisibility() == View.VISIBLE);
		shadowOf(again).clickMenuItem(R.id.menu_main_done_tests);
		TestReviewActivity done = TestSupport.next(again, TestReviewActivity.class);
		// NumQ is 1 for the feedback on question 1, and NumT is 0 because no test was shared.
		assertEquals("1", ((TextView) done.findViewById(R.id.textViewReviewNumQ)).getText().toString());
		assertEquals("0", ((TextView) done.findViewById(R.id.textViewReviewNumT)).getText().toString());
		ListView lv = done.findViewById(R.id.listViewTestReviewDetails);
		assertEquals(1, lv.getAdapter().getCount());
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("T02 (5/6)", ((TextView) row.findViewById(R.id.textViewTestReviewTestID)).getText().toString());
		tapRow(lv, 0);
		Intent review = shadowOf(done).getNextStartedActivity();
		assertEquals(TestReviewDetailsActivity.class.getName(), review.getComponent().getClassName());
		assertEquals("T02", review.getStringExtra("TestID"));
	}

	@Test
	public void sampleAnswersAreDownloadedReplayedAndShownWithTheirScripts() throws Exception {
		List<ShadowMediaPlayer> players = trackPlayers();
		SampleTestActivity sample = openSamples(reviewOfTakenTest().get()).setup().get();
		button(sample, R.id.buttonDownloadTestSampleDetails).performClick();
		// The download is aborted at once. 500 ms of real time are then idled before checking that
		// no T01_1.mp3 was left.
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonDialogDownloadSampleClose).performClick();   // Abort
		long end = System.currentTimeMillis() + 500;
		TestSupport.idleUntil(() -> System.currentTimeMillis() > end);
		assertFalse("aborted", new File(GlobalVars.gTestDataFolder + "T01_1.mp3").exists());
		downloadSamples(sample);
		Button start = button(sample, R.id.buttonSampleStart);
		start.performClick();
		runUntil(() -> "Close".contentEquals(start.getText()));
		ListView lv = sample.findViewById(R.id.listViewSampleDetails);
		// T01's six sample scripts in the order downloadSamples lists their names, each placed
		// where T01's answer bubbles fall.
		List<String> expected = t01(script("T01_1"), script("1"), script("2"), script("201"), script("5001"), script("5002"));
		assertEquals(expected, bubbles(lv));

		button(sample, R.id.buttonSampleShowQuestions).performClick();
		TestSupport.idleUntil(() -> "Start".contentEquals(start.getText()));
		assertEquals(expected, bubbles(lv));
		playRowTwice(players, lv, GlobalVars.gTestDataFolder + "T01_1.mp3");
	}

	@Test
	public void reviewReplayGoesOnAfterTheSampleAnswersScreenRan() throws Exception {
		ActivityController<TestReviewDetailsActivity> review = reviewOfTakenTest();
		ActivityController<SampleTestActivity> sample = openSamples(review.get());
		// the sample screen sets its listener on the shared engine; the review must take it back
		review.pause();
		sample.setup();
		review.stop();
		sample.pause();   // back to the review
		review.restart().resume();
		sample.stop().destroy();

		Button start = button(review.get(), R.id.buttonTestReviewDetailsStart);
		start.performClick();
		runUntil(() -> "Close".contentEquals(start.getText()));
		// 13 bubbles means all seven questions and six answers were replayed after the listener
		// was taken back.
		assertEquals(13, bubbles(review.get().findViewById(R.id.listViewTestReviewDetails)).size());
	}

	@Test
	public void resumingAnInterruptedSampleReplayAsksTheInterruptedQuestionAgain() throws Exception {
		ActivityController<SampleTestActivity> sample = openSamples(reviewOfTakenTest().get()).setup();
		downloadSamples(sample.get());
		Button start = button(sample.get(), R.id.buttonSampleStart);
		ListView lv = sample.get().findViewById(R.id.listViewSampleDetails);
		start.performClick();
		runUntil(() -> bubbles(lv).size() == 6);   // the answer to the third question (ID 2) is playing
		sample.pause();
		idle();
		sample.resume();
		// The spoken count is taken before the dialog, so the next check proves exactly one more
		// utterance.
		int spoken = shadowOf(GlobalVars.gTTS).getSpokenTextList().size();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(spoken + 1, shadowOf(GlobalVars.gTTS).getSpokenTextList().size());
		// Utterance ID "2" is the interrupted question, asked again.
		assertEquals("2", ShadowTextToSpeech.getLastParams().getString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID));
		runUntil(() -> "Close".contentEquals(start.getText()));
		assertEquals(t01(script("T01_1"), script("1"), script("2"), script("201"), script("5001"), script("5002")), bubbles(lv));
	}

	// ------------------------------------------------------------------ helpers

	private static TestListActivity openTestList(MainLauncherActivity launcher) {
		button(launcher, R.id.buttonMainDoATest).performClick();
		TestListActivity list = TestSupport.next(launcher, TestListActivity.class);
		idle();
		return list;
	}

	/** Takes the test in the given row to its end, answering each question with a file of its own. */
	private static List<String> takeTest(TestListActivity list, int row) throws Exception {
		tapRow(list.findViewById(R.id.listViewTestList), row);
		Button btn = button(list, R.id.buttonDoATest);
		List<String> recorded = new ArrayList<>();
		// The loop stops on "Close" or after 50 passes, so a stuck run ends in the assert below
		// instead of hanging.
		for (int i = 0; i < 50 && !"Close".contentEquals(btn.getText()); i++) {
			idle();
			MediaRecorder r = recorder(list);
			// A null recorder means nothing is recording yet, so this pass only idles.
			if (r == null) continue;
			String path = shadowOf(r).getOutputPath();
			recorded.add(path);
			try (FileOutputStream out = new FileOutputStream(path)) {
				// 2048 zero bytes give each answer file a non-zero length.
				out.write(new byte[2048]);   // the host's recorder writes nothing
			}
			// A 3000 ms duration lets each answer's playback end under runUntil's time steps.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
			assertEquals("Stop answering", btn.getText().toString());
			btn.performClick();
		}
		assertEquals("Close", btn.getText().toString());
		return recorded;
	}

	/** A taken T01 (spoken by a TextToSpeech engine) opened from the test list's done row. */
	private static ActivityController<TestReviewDetailsActivity> reviewOfTakenTest() throws Exception {
		MainLauncherActivity launcher = TestSupport.startApp();
		GlobalVars.gTTS = new TextToSpeech(launcher, status -> {});
		TestListActivity list = openTestList(launcher);
		takeTest(list, 0);
		// This "Close" click returns to the list, so row 0, now done, opens the review.
		button(list, R.id.buttonDoATest).performClick();
		tapRow(list.findViewById(R.id.listViewTestList), 0);
		Intent intent = shadowOf(list).getNextStartedActivity();
		// setup() creates, starts and resumes the review.
		return Robolectric.buildActivity(TestReviewDetailsActivity.class, intent).setup();
	}

	/** The review's answers button, past the disclaimer: the sample-answers screen, not yet created. */
	private static ActivityController<SampleTestActivity> openSamples(TestReviewDetailsActivity review) throws Exception {
		Button answers = button(review, R.id.buttonTestReviewDetailsAnswers);
		TestSupport.idleUntil(answers::isEnabled);   // the server lists T01 as having samples
		answers.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonDisclaimOK).performClick();
		Intent intent = shadowOf(review).getNextStartedActivity();
		assertEquals(SampleTestActivity.class.getName(), intent.getComponent().getClassName());
		// Only built, not set up, so each caller picks the lifecycle order.
		return Robolectric.buildActivity(SampleTestActivity.class, intent);
	}

	private static void downloadSamples(SampleTestActivity sample) throws Exception {
		Button download = button(sample, R.id.buttonDownloadTestSampleDetails);
		download.performClick();
		// The download button becomes GONE once the download ends.
		TestSupport.idleUntil(() -> download.getVisibility() == View.GONE);
		for (String name : new String[] {"T01_1", "1", "2", "201", "5001", "5002"}) {
			String mp3 = GlobalVars.gTestDataFolder + name + ".mp3";
			assertTrue(mp3, new File(mp3).length() > 0);
			// Each mp3 must be non-empty and gets a 3 s duration so its playback can end.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3), new ShadowMediaPlayer.MediaInfo(3000, 0));
		}
	}

	/** The model answer's script: its .txt after the first line. */
	private static String script(String name) throws Exception {
		List<String> lines = Files.readAllLines(new File("stubs/server/data/samples/" + name + ".txt").toPath());
		return String.join("\n", lines.subList(1, lines.size())).trim();
	}

	/** Row 1's play button plays its file to the end; the next tap plays it again. */
	private static void playRowTwice(List<ShadowMediaPlayer> players, ListView lv, String path) throws Exception {
		View play = lv.getAdapter().getView(1, null, lv).findViewById(R.id.imageViewTestReviewDetailsRowPlay);
		play.performClick();
		assertTrue(isPlaying(players, path));
		runUntil(() -> !isPlaying(players, path));
		play.performClick();
		assertTrue("played again", isPlaying(players, path));
	}

	/** T01's bubbles: "Q" for each of its 7 questions, followed by the answer where one is given. */
	private static List<String> t01(String... a) {
		// The fourth question, the preparation, has no answer, so two "Q" entries come in a row: 7
		// questions and 6 answers give 13 entries.
		return Arrays.asList("Q", a[0], "Q", a[1], "Q", a[2], "Q", "Q", a[3], "Q", a[4], "Q", a[5]);
	}

	private static List<String> bubbles(ListView lv) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			BubbleMessage m = (BubbleMessage) lv.getAdapter().getItem(i);
			// Left-side bubbles carry answer text. Every other bubble is a question and is reduced
			// to "Q".
			out.add(m.left ? m.message : "Q");
		}
		return out;
	}

	private static List<ShadowMediaPlayer> trackPlayers() {
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// The listener is static, so each call replaces it for every player created later.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		return players;
	}

	private static boolean isPlaying(List<ShadowMediaPlayer> players, String path) {
		DataSource source = DataSource.toDataSource(path);
		// A player matches only while it is really playing and its data source equals this path.
		return players.stream().anyMatch(p -> p.isReallyPlaying() && source.equals(p.getDataSource()));
	}

	/** Lets time pass (answers play for 3 s) until the condition holds. */
	private static void runUntil(Callable<Boolean> condition) throws Exception {
		// 200 steps of 500 ms cap the wait at 100 simulated seconds, after which the final assert
		// reports "timed out".
		for (int i = 0; i < 200 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		}
		assertTrue("timed out", condition.call());
	}


	private static MediaRecorder recorder(TestListActivity list) {
		// Reads the activity's private recorder field by reflection. takeTest treats null as "not
		// recording".
		return ReflectionHelpers.getField(list, "recorder");
	}

	private static Button button(Activity a, int id) {
		return (Button) a.findViewById(id);
	}

	private static void tapRow(ListView lv, int pos) {
		idle();
		// populateItems builds the row views so that performItemClick has a view at pos to click.
		shadowOf(lv).populateItems();
		shadowOf(lv).performItemClick(pos);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
