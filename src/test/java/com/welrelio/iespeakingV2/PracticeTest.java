/*
 * Robolectric tests walk the practice screens from the launcher: each test opens a list through
 * open(), taps rows, buttons and menu items, and asserts on text, visibility, dialogs, started
 * intents and database rows. The private helpers at the end hold the shared steps: record() writes
 * bytes where the recorder points and registers a duration so review() can play it, share() walks
 * the name, terms and upload dialogs, and cap() and shortTake() reach into activity fields by
 * reflection. Almost every click is followed by idle() so that posted work runs before the next
 * assertion. GlobalVars.gUserName is process-wide: the name checks and the expected URLs read it,
 * and a successful registration sets it.
 */
package com.welrelio.iespeakingV2;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welrelio.TestSupport;
import com.welrelio.iespeaking2.GlobalVars;
import com.welrelio.iespeaking2.IEStoreActivity;
import com.welrelio.iespeaking2.MainLauncherActivity;
import com.welrelio.iespeaking2.R.id;
import com.welrelio.modelv2.IEDatabaseHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import android.os.Looper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The practice screens as a user goes through them: Part 1 and Part 3 topics (Part1Activity,
 * PracticeDetailsActivity), Part 2 cue cards (Part2Activity, Part2DetailsActivity), on a phone and,
 * where those two lists have their own code, on a tablet in landscape.
 */
@RunWith(RobolectricTestRunner.class)
public class PracticeTest {
	private static final String TABLET = "large-land";

	/**
	 * Runs before every test, since list rows, model-answer buttons and online counts are filled
	 * from the server and the tests wait for them.
	 */
	@Before
	public void setUp() throws Exception {
		// Nothing here stops the server, so each test reaches it through this call made before it.
		TestSupport.startServer();
	}

	// ------------------------------------------------------------ Part 1 and Part 3 topic lists

	@Test
	public void part1TopicsShowQuestionsLockModelAnswerAndOnlineAnswers() throws Exception {
		// Part 1: question 4 is shared by another user before the list opens, and row 0 is
		// expected to read "3 questions".
		topicList(id.buttonMainP1, "Part 1", 4, "Hometown", "Work and Study", "Hobbies", "3 questions");
	}

	@Test
	public void part3TopicsShowQuestionsLockModelAnswerAndOnlineAnswers() throws Exception {
		// Part 3 uses the same checks with question 5003 shared and "2 questions" on row 0.
		topicList(id.buttonMainP3, "Part 3", 5003, "People", "Places", "Technology", "2 questions");
	}

	/** Row 0 has model answers on the server, row 1 an answer shared by another user, row 2 is locked. */
	private void topicList(int button, String title, int sharedQuestion, String t0, String t1, String t2,
			String questions) throws Exception {
		// System.nanoTime() makes the sharing name differ on each call.
		TestSupport.shareAs("Other_" + System.nanoTime(), sharedQuestion);
		Part1Activity list = open(button, Part1Activity.class);
		assertEquals(title, list.getTitle());
		// Row 1's online count comes asynchronously; rows are read only once its view has turned
		// visible.
		TestSupport.idleUntil(() -> row(list, id.listViewPart1, 1).findViewById(id.textViewPart1ListViewNumOnlineAnswers)
				.getVisibility() == View.VISIBLE);
		// row() asks the adapter for a newly built view, so these rows show the adapter's current
		// data.
		View r0 = row(list, id.listViewPart1, 0), r1 = row(list, id.listViewPart1, 1), r2 = row(list, id.listViewPart1, 2);
		assertEquals(t0, text(r0, id.textViewPart1ListViewTopic));
		assertEquals(questions, text(r0, id.textViewPart1ListViewDone));
		// The A image marks a topic with a model answer: visible on row 0, gone on row 1.
		assertEquals(View.VISIBLE, r0.findViewById(id.imageViewPart1ListViewA).getVisibility());
		assertEquals(View.GONE, r0.findViewById(id.imageViewPart1ListViewNext).getVisibility());
		assertEquals(t1, text(r1, id.textViewPart1ListViewTopic));
		assertEquals(View.GONE, r1.findViewById(id.imageViewPart1ListViewA).getVisibility());
		// Only a positive count is required, not an exact number.
		assertTrue(Integer.parseInt(text(r1, id.textViewPart1ListViewNumOnlineAnswers)) > 0);
		assertEquals(t2, text(r2, id.textViewPart1ListViewTopic));
		// Only the locked row 2 shows the Next image.
		assertEquals(View.VISIBLE, r2.findViewById(id.imageViewPart1ListViewNext).getVisibility());
	}

	// ------------------------------------------------------------ a topic's questions (phone)

	@Test
	public void topicQuestionsComeOnePerPageBySwipeAndMenu() throws Exception {
		// Tapping row 0 opens the topic's questions on their first page.
		PracticeDetailsActivity d = topic(open(id.buttonMainP1, Part1Activity.class), 0);
		assertEquals("Hometown", text(d, id.textViewPracticeDetailsTitle));
		assertEquals("1/3", text(d, id.textViewPracticeDetailsPage));
		// Swiping to index 1 reads "2/3"; menu Next from there gives "3/3", and Prev goes back to
		// "2/3".
		swipe(d, id.viewpagerPractice, 1);
		assertEquals("2/3", text(d, id.textViewPracticeDetailsPage));
		menu(d, id.practice_details_next);
		assertEquals("3/3", text(d, id.textViewPracticeDetailsPage));
		menu(d, id.practice_details_prev);
		assertEquals("2/3", text(d, id.textViewPracticeDetailsPage));
	}

	@Test
	public void recordedAnswerIsMarkedDoneShownInTheListAndPlaysBack() throws Exception {
		// The list is kept so that the details screen's result can be handed back to it below.
		Part1Activity list = open(id.buttonMainP1, Part1Activity.class);
		PracticeDetailsActivity d = topic(list, 0);
		String path = record(d, id.buttonPracticeDetailsRecord);
		// The file name carries the question id, 1 for the first question of topic 1.
		assertTrue(path, path.endsWith("question_1.m4a"));
		// After the second click the button reads "Record" again, so the take has ended.
		assertEquals("Record", text(d, id.buttonPracticeDetailsRecord));
		assertTrue(text(d, id.textViewPracticeDetailsRecordStatus).endsWith("s recorded."));
		// A handler opened on the activity reads the stored flag for the first question of topic
		// 1, and is closed once read.
		IEDatabaseHandler db = new IEDatabaseHandler(d);
		assertEquals(1, db.getQuestionsOfTopic1(1).get(0).DonePractising);
		db.close();
		// The details screen has set RESULT_OK after the recording.
		assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
		// Robolectric does not route results between activities by itself, so the test hands the
		// result to the list, which then recounts.
		shadowOf(list).receiveResult(d.getIntent(), shadowOf(d).getResultCode(), null);
		// One recorded question out of three turns "3 questions" into "1 out of 3 done".
		assertEquals("1 out of 3 done", text(row(list, id.listViewPart1, 0), id.textViewPart1ListViewDone));
		// On the phone the button reads "Stop" while playing and "Review" after the end.
		review(d, id.buttonPracticeDetailsPlay, "Stop", "Review");
	}

	@Test
	public void modelAnswerShowsTheDisclaimerOnceThenTheServersPage() throws Exception {
		PracticeDetailsActivity d = topic(open(id.buttonMainP1, Part1Activity.class), 0);
		// The first tap shows the disclaimer; once accepted, the sample page loads for question 1
		// of part 1.
		modelAnswer(d, id.buttonPracticeDetailsAnswer, 1, 1, true);
		v(dialog(), id.buttonSampleDialogClose).performClick();
		// The second tap goes straight to the page: the disclaimer dialog is gone for good.
		modelAnswer(d, id.buttonPracticeDetailsAnswer, 1, 1, false);
		swipe(d, id.viewpagerPractice, 2);
		// The third question's Model answer button stays disabled.
		assertFalse(d.findViewById(id.buttonPracticeDetailsAnswer).isEnabled());
	}

	@Test
	public void sharingRegistersTheNameAgreesTermsUploadsAndCountsTheAnswer() throws Exception {
		PracticeDetailsActivity d = topic(open(id.buttonMainP1, Part1Activity.class), 0);
		record(d, id.buttonPracticeDetailsRecord);
		// The count, upload and pager ids are the phone details screen's own.
		shareAndCount(d, id.buttonPracticeDetailsUpload, id.textViewPracticeDetailsFeedback, id.viewpagerPractice);
	}

	@Test
	public void othersAnswersOpenAfterSharingOrWhenTheServerGrantsThem() throws Exception {
		PracticeDetailsActivity d = topic(open(id.buttonMainP1, Part1Activity.class), 0);
		// Before any sharing, the others' answers button shows only a reminder dialog.
		othersAnswers(d, id.buttonPracticeDetailsUsersAnswers, 1, 1, false);
		record(d, id.buttonPracticeDetailsRecord);
		// The name "Ann" is registered and the terms accepted on the way.
		share(d, id.buttonPracticeDetailsUpload, "Ann");
		// After sharing, the same button opens the review screen for question 1 of part 1.
		othersAnswers(d, id.buttonPracticeDetailsUsersAnswers, 1, 1, true);
		// sharing the same question again is refused with -2, which lets the user see the others' answers
		record(d, id.buttonPracticeDetailsRecord);
		// null skips the name and terms, as the user is registered by now.
		Dialog refused = share(d, id.buttonPracticeDetailsUpload, null);
		assertEquals("You have already shared an answer to this question.", text(refused, id.textViewDialogUploadStatus));
		v(refused, id.buttonDialogUploadAnswerClose).performClick();
		// Question 2 was never shared, yet its button now opens the review screen rather than the
		// reminder.
		swipe(d, id.viewpagerPractice, 1);
		d.findViewById(id.buttonPracticeDetailsUsersAnswers).performClick();
		assertEquals(2, TestSupport.next(d, QuestionReviewActivity.class).getIntent().getIntExtra("QuestionID", 0));
	}

	@Test
	public void tipBalloonsForRecordPlayAndSwipeComeInTurnAndATapRecordsThem() throws Exception {
		// On the phone the balloons come in the order record, play, swipe.
		tips(topic(open(id.buttonMainP1, Part1Activity.class), 0), "record", "play", "swipe");
	}

	// ------------------------------------------------------------ locked topics

	@Test
	public void lockedTopicAsksTheStoreAndTheListReloadsOnlyOnOk() throws Exception {
		Part1Activity list = open(id.buttonMainP1, Part1Activity.class);
		// Row 2 is locked: the tap starts the store for result with PartNo 1 and request code 2.
		ShadowActivity.IntentForResult store = locked(list, id.listViewPart1, 2, 1, 2);
		IEDatabaseHandler db = new IEDatabaseHandler(list);
		db.enableAllTopics1(); // what the store does on a purchase
		db.close();
		// A cancelled store leaves the row locked, even though the database now has every topic
		// enabled.
		shadowOf(list).receiveResult(store.intent, Activity.RESULT_CANCELED, null);
		assertEquals(View.VISIBLE, row(list, id.listViewPart1, 2).findViewById(id.imageViewPart1ListViewNext).getVisibility());
		// Only RESULT_OK reloads the list, and the Next image on row 2 goes.
		shadowOf(list).receiveResult(store.intent, Activity.RESULT_OK, null);
		assertEquals(View.GONE, row(list, id.listViewPart1, 2).findViewById(id.imageViewPart1ListViewNext).getVisibility());
		// The Part 3 list asks the store the same way, with PartNo 3 and the same request code 2.
		locked(open(id.buttonMainP3, Part1Activity.class), id.listViewPart1, 2, 3, 2);
	}

	// ------------------------------------------------------------ Part 2 cue cards (phone)

	@Test
	public void cueCardsShowNameDescriptionLockModelAnswerAndOnlineAnswers() throws Exception {
		// Card 202, the one on row 1, is shared by another user before the list opens.
		TestSupport.shareAs("Other_" + System.nanoTime(), 202);
		Part2Activity list = open(id.buttonMainP2, Part2Activity.class);
		TestSupport.idleUntil(() -> row(list, id.listViewPart2, 1).findViewById(id.textViewPart2ListViewNumOnlineAnswers)
				.getVisibility() == View.VISIBLE);
		View r0 = row(list, id.listViewPart2, 0), r1 = row(list, id.listViewPart2, 1), r2 = row(list, id.listViewPart2, 2);
		assertEquals("A person you admire", text(r0, id.textViewPart2ListViewCardName));
		assertEquals("", text(r0, id.textViewPart2ListViewDesc)); // the card's first line: its text is never decoded here
		assertEquals(View.VISIBLE, r0.findViewById(id.imageViewPart2ListViewA).getVisibility());
		// The details image shows on the locked row 2 and not on row 0.
		assertEquals(View.GONE, r0.findViewById(id.imageViewPart2ListViewDetails).getVisibility());
		assertEquals(View.GONE, r1.findViewById(id.imageViewPart2ListViewA).getVisibility());
		assertTrue(Integer.parseInt(text(r1, id.textViewPart2ListViewNumOnlineAnswers)) > 0);
		// A locked card's description line is replaced by this text.
		assertEquals("Card is locked", text(r2, id.textViewPart2ListViewDesc));
		assertEquals(View.VISIBLE, r2.findViewById(id.imageViewPart2ListViewDetails).getVisibility());
	}

	@Test
	public void cueCardPagesRecordMarksItDoneForTheListAndReviewPlays() throws Exception {
		// Card 202 is shared again so that row 1 has an online count to wait for later.
		TestSupport.shareAs("Other_" + System.nanoTime(), 202);
		Part2Activity list = open(id.buttonMainP2, Part2Activity.class);
		tapRow(list, id.listViewPart2, 1);
		Part2DetailsActivity d = TestSupport.next(list, Part2DetailsActivity.class);
		// Tapping row 1 passes card 202 by its id.
		assertEquals(202, d.getIntent().getIntExtra("CardID", 0));
		idle();
		// The pager opens on the tapped card's own position: "2/4", not the first page.
		assertEquals("2/4", text(d, id.textViewPart2DetailsPage));
		// Review stays disabled until something is recorded for this card.
		assertFalse("nothing recorded to review", d.findViewById(id.buttonPart2DetailsPlay).isEnabled());
		swipe(d, id.viewpagerPart2, 2);
		assertEquals("3/4", text(d, id.textViewPart2DetailsPage));
		assertFalse(d.findViewById(id.buttonPart2DetailsRecord).isEnabled()); // a locked card
		// Prev goes back to card 202 before recording.
		menu(d, id.part2_details_prev);
		// The file name carries the card id, 202.
		assertTrue(record(d, id.buttonPart2DetailsRecord).endsWith("cuecard_202.m4a"));
		assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
		shadowOf(list).receiveResult(d.getIntent(), Activity.RESULT_OK, null);
		// After RESULT_OK the list's adapter item 1 holds the done flag.
		assertEquals(1, ((com.welrelio.modelv2.IECueCard) ((ListView) list.findViewById(id.listViewPart2)).getAdapter()
				.getItem(1)).DonePractising);
		// Row 1's online count is waited for again before review plays.
		TestSupport.idleUntil(() -> row(list, id.listViewPart2, 1).findViewById(id.textViewPart2ListViewNumOnlineAnswers)
				.getVisibility() == View.VISIBLE);
		// Review is checked on the details screen, which is still open.
		review(d, id.buttonPart2DetailsPlay, "Stop", "Review");
	}

	@Test
	public void cueCardModelAnswerShareAndOthersAnswers() throws Exception {
		Part2Activity list = open(id.buttonMainP2, Part2Activity.class);
		tapRow(list, id.listViewPart2, 0);
		Part2DetailsActivity d = TestSupport.next(list, Part2DetailsActivity.class);
		// Card 201 is part 2; the disclaimer shows on this first tap.
		modelAnswer(d, id.buttonPart2DetailsAnswer, 201, 2, true);
		v(dialog(), id.buttonSampleDialogClose).performClick();
		// Nothing is shared yet, so the reminder shows.
		othersAnswers(d, id.buttonPart2DetailsUsersAnswer, 201, 2, false);
		d.findViewById(id.buttonPart2DetailsRecord).performClick(); // while recording: no Review, no Model answer
		Thread.sleep(300); // the server's list of cards with model answers comes meanwhile
		idle();
		assertFalse(d.findViewById(id.buttonPart2DetailsPlay).isEnabled());
		assertFalse(d.findViewById(id.buttonPart2DetailsAnswer).isEnabled());
		// This click stops the take begun above; record() then makes a full new take.
		d.findViewById(id.buttonPart2DetailsRecord).performClick();
		record(d, id.buttonPart2DetailsRecord);
		// Sharing as "Ann" registers the name and accepts the terms.
		share(d, id.buttonPart2DetailsUpload, "Ann");
		othersAnswers(d, id.buttonPart2DetailsUsersAnswer, 201, 2, true);
	}

	@Test
	public void cueCardCountOfOnlineAnswersRisesAfterSharing() throws Exception {
		Part2Activity list = open(id.buttonMainP2, Part2Activity.class);
		tapRow(list, id.listViewPart2, 0);
		Part2DetailsActivity d = TestSupport.next(list, Part2DetailsActivity.class);
		record(d, id.buttonPart2DetailsRecord);
		shareAndCount(d, id.buttonPart2DetailsUpload, id.textViewPart2DetailsFeedback, id.viewpagerPart2);
	}

	@Test
	public void cueCardFollowUpOpensItsPart3Topic() throws Exception {
		Part2Activity list = open(id.buttonMainP2, Part2Activity.class);
		tapRow(list, id.listViewPart2, 0);
		Part2DetailsActivity d = TestSupport.next(list, Part2DetailsActivity.class);
		// Follow-up opens a separate details screen for the card's Part 3 topic.
		d.findViewById(id.buttonPart2DetailsFollowUp).performClick();
		PracticeDetailsActivity p3 = TestSupport.next(d, PracticeDetailsActivity.class);
		idle();
		// The started intent carries PartNo 3, and the topic it shows, "People", has two
		// questions.
		assertEquals(3, p3.getIntent().getIntExtra("PartNo", 0));
		assertEquals("People", text(p3, id.textViewPracticeDetailsTitle));
		assertEquals("1/2", text(p3, id.textViewPracticeDetailsPage));
	}

	@Test
	public void lockedCueCardAsksTheStoreAndTheListReloadsOnOk() throws Exception {
		Part2Activity list = open(id.buttonMainP2, Part2Activity.class);
		// Row 3 is a locked card: the store gets PartNo 2 and request code 1, unlike the topic
		// lists' 2.
		ShadowActivity.IntentForResult store = locked(list, id.listViewPart2, 3, 2, 1);
		IEDatabaseHandler db = new IEDatabaseHandler(list);
		db.enableAllCueCards();
		db.close();
		shadowOf(list).receiveResult(store.intent, Activity.RESULT_OK, null);
		// After enabling every card and RESULT_OK, row 3 no longer shows the details image.
		assertEquals(View.GONE, row(list, id.listViewPart2, 3).findViewById(id.imageViewPart2ListViewDetails).getVisibility());
	}

	// ------------------------------------------------------------ tablet in landscape: list and practice on one screen

	@Test
	@Config(qualifiers = TABLET)
	public void tabletPart1ShowsTopicQuestionsAndPracticeOnOneScreen() throws Exception {
		// On a tablet the same activity holds the list and the practice pages, and the first topic
		// shows at once.
		Part1Activity p = open(id.buttonMainP1, Part1Activity.class);
		idle();
		assertEquals("Hometown", text(p, id.textViewPracticeDetailsTitle));
		assertEquals("1/3", text(p, id.textViewPracticeDetailsPage));
		// Tapping a topic row swaps the practice pane to that topic.
		tapRow(p, id.listViewPart1, 1);
		idle();
		assertEquals("Work and Study", text(p, id.textViewPracticeDetailsTitle));
		// Tapping a row of the question list moves the pager to that question: row 1 gives "2/3".
		tapRow(p, id.listViewPart1TopicQuestions, 1);
		idle();
		assertEquals("2/3", text(p, id.textViewPracticeDetailsPage));
		swipe(p, id.viewpagerPractice, 2);
		assertEquals("3/3", text(p, id.textViewPracticeDetailsPage));
		// Row 2 of the topics is locked.
		tapRow(p, id.listViewPart1, 2); // locked: the store opens, and the topic shown stays
		// The file name carries question id 6, the question now on the pager.
		assertTrue(record(p, id.buttonPracticeDetailsRecord).endsWith("question_6.m4a"));
		// The topic row is updated in place, with no result round trip between activities.
		assertEquals("1 out of 3 done", text(row(p, id.listViewPart1, 1), id.textViewPart1ListViewDone));
		// The question list's adapter item 2 is marked done as well.
		assertEquals(1, ((com.welrelio.modelv2.IEQuestion) ((ListView) p.findViewById(id.listViewPart1TopicQuestions))
				.getAdapter().getItem(2)).DonePractising);
		// The tablet layout labels the button "Stop Playing" and "Review Answer".
		review(p, id.buttonPracticeDetailsPlay, "Stop Playing", "Review Answer");
		// A second take of a question already done leaves the count at one.
		record(p, id.buttonPracticeDetailsRecord); // the same question again
		assertEquals("1 out of 3 done", text(row(p, id.listViewPart1, 1), id.textViewPart1ListViewDone));
	}

	@Test
	@Config(qualifiers = TABLET)
	public void tabletPart1ModelAnswerShareAndOthersAnswers() throws Exception {
		// Part 3 on a tablet opens on question 5001.
		Part1Activity p = open(id.buttonMainP3, Part1Activity.class);
		modelAnswer(p, id.buttonPracticeDetailsAnswer, 5001, 3, true);
		v(dialog(), id.buttonSampleDialogClose).performClick();
		othersAnswers(p, id.buttonPracticeDetailsUsersAnswers, 5001, 3, false);
		record(p, id.buttonPracticeDetailsRecord);
		shareAndCount(p, id.buttonPracticeDetailsUpload, id.textViewPracticeDetailsFeedback, id.viewpagerPractice);
		othersAnswers(p, id.buttonPracticeDetailsUsersAnswers, 5001, 3, true);
	}

	@Test
	@Config(qualifiers = TABLET)
	public void tabletPart1TipBalloonsStartWithTheModelAnswerOne() throws Exception {
		// The tablet adds a model-answer balloon before the three seen on the phone.
		tips(open(id.buttonMainP1, Part1Activity.class), "sampleA", "record", "play", "swipe");
	}

	@Test
	@Config(qualifiers = TABLET)
	public void tabletPart2ShowsCardsAndPracticeOnOneScreen() throws Exception {
		Part2Activity p = open(id.buttonMainP2, Part2Activity.class);
		// Card 201 is shown at once beside the list.
		modelAnswer(p, id.buttonPart2DetailsAnswer, 201, 2, true);
		v(dialog(), id.buttonSampleDialogClose).performClick();
		tapRow(p, id.listViewPart2, 2); // locked: the store opens, and card 1 stays
		assertEquals("1/4", text(p, id.textViewPart2DetailsPage));
		// Recording stays on card 201 after the store was asked.
		assertTrue(record(p, id.buttonPart2DetailsRecord).endsWith("cuecard_201.m4a"));
		review(p, id.buttonPart2DetailsPlay, "Stop Playing", "Review Answer");
		// On the tablet Follow-up starts the Part 1 list activity, not a details screen.
		p.findViewById(id.buttonPart2DetailsFollowUp).performClick();
		Part1Activity p3 = TestSupport.next(p, Part1Activity.class);
		idle();
		// That activity's title reads "Part 3", and it shows the "People" topic.
		assertEquals("Part 3", p3.getTitle());
		assertEquals("People", text(p3, id.textViewPracticeDetailsTitle));
	}

	@Test
	@Config(qualifiers = TABLET)
	public void tabletPart2SharesCountsAndOpensOthersAnswers() throws Exception {
		Part2Activity p = open(id.buttonMainP2, Part2Activity.class);
		// The tablet's Part 2 screen shows the same reminder before sharing.
		othersAnswers(p, id.buttonPart2DetailsUsersAnswer, 201, 2, false);
		record(p, id.buttonPart2DetailsRecord);
		shareAndCount(p, id.buttonPart2DetailsUpload, id.textViewPart2DetailsFeedback, id.viewpagerPart2);
		othersAnswers(p, id.buttonPart2DetailsUsersAnswer, 201, 2, true);
	}

	// ------------------------------------------------------------ the rules the screens rest on

	@Test
	public void aNameIsLettersDigitsAndSpacesLongerThanTheMinimum() throws Exception {
		PracticeDetailsActivity d = topic(open(id.buttonMainP1, Part1Activity.class), 0);
		record(d, id.buttonPracticeDetailsRecord);
		d.findViewById(id.buttonPracticeDetailsUpload).performClick();
		Dialog reg = dialog();
		// Rejected: empty, blank, a single letter, punctuation and an underscore; each keeps the
		// dialog open with the error and leaves the stored name empty.
		for (String bad : new String[] {"", "   ", "A", "Ann!", "Ann_Lee"}) {
			((EditText) v(reg, id.editTextUserRegistrationName)).setText(bad);
			v(reg, id.buttonUserRegistrationOK).performClick();
			assertTrue(bad, reg.isShowing());
			assertEquals("Please enter a valid name", text(reg, id.textViewUserRegistrationStatus));
			assertEquals("", GlobalVars.gUserName);
		}
		((EditText) v(reg, id.editTextUserRegistrationName)).setText(" Ab 1 ");
		v(reg, id.buttonUserRegistrationOK).performClick();
		assertFalse(reg.isShowing());
		// " Ab 1 " is stored as "Ab 1_" plus digits: the ends are trimmed and an underscore and a
		// number are added.
		assertTrue(GlobalVars.gUserName, GlobalVars.gUserName.matches("Ab 1_\\d+"));
	}

	@Test
	public void recordingStopsOnTheFirstSecondPastTheCapOfItsPart() throws Exception {
		PracticeDetailsActivity p1 = topic(open(id.buttonMainP1, Part1Activity.class), 0);
		// The cap is 120 s for Part 1 and 180 s for Part 3 and for Part 2 cue cards.
		cap(p1, id.buttonPracticeDetailsRecord, id.textViewPracticeDetailsRecordStatus, 120);
		PracticeDetailsActivity p3 = topic(open(id.buttonMainP3, Part1Activity.class), 0);
		cap(p3, id.buttonPracticeDetailsRecord, id.textViewPracticeDetailsRecordStatus, 180);
		Part2Activity list = open(id.buttonMainP2, Part2Activity.class);
		tapRow(list, id.listViewPart2, 0);
		cap(TestSupport.next(list, Part2DetailsActivity.class), id.buttonPart2DetailsRecord,
				id.textViewPart2DetailsRecordStatus, 180);
	}

	@Test
	@Config(qualifiers = TABLET)
	public void tabletRecordingCapStopsItAndMarksTheRows() throws Exception {
		Part1Activity p1 = open(id.buttonMainP1, Part1Activity.class);
		// On the tablet the stop at the cap also marks the question as done.
		cap(p1, id.buttonPracticeDetailsRecord, id.textViewPracticeDetailsRecordStatus, 120);
		idle();
		// The topic row shows the question that reached the cap as done.
		assertEquals("1 out of 3 done", text(row(p1, id.listViewPart1, 0), id.textViewPart1ListViewDone));
		Part2Activity p2 = open(id.buttonMainP2, Part2Activity.class);
		cap(p2, id.buttonPart2DetailsRecord, id.textViewPart2DetailsRecordStatus, 180);
	}

	@Test
	@Config(qualifiers = TABLET)
	public void tabletRecordingEndsWithItsTimerWhenAnotherQuestionIsChosen() throws Exception {
		Part1Activity p = open(id.buttonMainP1, Part1Activity.class);
		idle();
		// A take starts on the first question, and another question is then tapped while it runs.
		p.findViewById(id.buttonPracticeDetailsRecord).performClick();
		tapRow(p, id.listViewPart1TopicQuestions, 1);
		idle();
		String status = text(p, id.textViewPracticeDetailsRecordStatus);
		// 1.5 s covers at least one tick, so a live timer would have changed the status by now.
		Thread.sleep(1500); // a recorder's timer ticks each second
		idle();
		// The status is unchanged, so the recorder's timer ended with the take.
		assertEquals(status, text(p, id.textViewPracticeDetailsRecordStatus));
	}

	@Test
	@Config(qualifiers = TABLET)
	public void tabletTopicWithoutQuestionsTakesTheServersModelAnswerList() throws Exception {
		// Deleting the Session3 rows for TopicID 2 leaves that topic with no local questions.
		IEDatabaseHandler db = new IEDatabaseHandler(TestSupport.startApp());
		db.getWritableDatabase().delete("Session3", "TopicID = ?", new String[] {"2"});
		db.close();
		Part1Activity p = open(id.buttonMainP3, Part1Activity.class);
		idle();
		// Row 1 is the topic that lost its questions.
		tapRow(p, id.listViewPart1, 1);
		// idleUntil is given a wall-clock condition, so the main looper keeps being drained for
		// about 500 ms.
		long end = System.currentTimeMillis() + 500;
		TestSupport.idleUntil(() -> System.currentTimeMillis() > end);
		// The pane still switches to "Places".
		assertEquals("Places", text(p, id.textViewPracticeDetailsTitle));
	}

	/** Stopping a take that captured next to nothing throws on a device; the recorder is released all the same. */
	@Test
	@Config(shadows = ShadowShortTakeRecorder.class)
	public void aRecorderThatFailsToStopIsReleased() throws Exception {
		// The take is stopped with no file written, under the shadow below whose stop() throws.
		shortTake(topic(open(id.buttonMainP1, Part1Activity.class), 0), id.buttonPracticeDetailsRecord);
		Part2Activity list = open(id.buttonMainP2, Part2Activity.class);
		tapRow(list, id.listViewPart2, 0);
		shortTake(TestSupport.next(list, Part2DetailsActivity.class), id.buttonPart2DetailsRecord);
	}

	@Test
	@Config(qualifiers = TABLET, shadows = ShadowShortTakeRecorder.class)
	public void tabletRecorderThatFailsToStopIsReleased() throws Exception {
		shortTake(open(id.buttonMainP1, Part1Activity.class), id.buttonPracticeDetailsRecord);
		shortTake(open(id.buttonMainP2, Part2Activity.class), id.buttonPart2DetailsRecord);
	}

	@Implements(MediaRecorder.class)
	public static class ShadowShortTakeRecorder extends ShadowMediaRecorder {
		@Implementation
		@Override
		protected void stop() {
			// Every stop() throws, so every take those tests make ends on this exception.
			throw new RuntimeException("stop failed");
		}
	}

	/** The first interstitial waits a while after a screen opens; a screen closed before then destroys its banner. */
	@Test
	public void aScreenClosedBeforeItsFirstInterstitialDestroysItsBanner() throws Exception {
		// Banner on the Part 1 and Part 3 details screen.
		Part1Activity list = open(id.buttonMainP1, Part1Activity.class);
		tapRow(list, id.listViewPart1, 0);
		// The details screen is built from the intent the list started, so the test drives its
		// lifecycle itself.
		bannerDestroyed(Robolectric.buildActivity(PracticeDetailsActivity.class, shadowOf(list).getNextStartedActivity()),
				id.ad_p1_p3);
		Part2Activity cards = open(id.buttonMainP2, Part2Activity.class);
		tapRow(cards, id.listViewPart2, 0);
		// Banner on the Part 2 details screen.
		bannerDestroyed(Robolectric.buildActivity(Part2DetailsActivity.class, shadowOf(cards).getNextStartedActivity()),
				id.ad_p2);
	}

	@Test
	public void prevAndNextWrapAtBothEnds() throws Exception {
		// Part 1 topic 0 has 3 questions, so Prev from page 1 lands on "3/3".
		wrap(topic(open(id.buttonMainP1, Part1Activity.class), 0), id.practice_details_prev,
				id.practice_details_next, id.textViewPracticeDetailsPage, "3/3");
		Part2Activity list = open(id.buttonMainP2, Part2Activity.class);
		tapRow(list, id.listViewPart2, 0);
		// Card 201's screen has 4 pages, so "4/4".
		wrap(TestSupport.next(list, Part2DetailsActivity.class), id.part2_details_prev, id.part2_details_next,
				id.textViewPart2DetailsPage, "4/4");
	}

	@Test
	@Config(qualifiers = TABLET)
	public void tabletPrevAndNextWrapAtBothEnds() throws Exception {
		// The same wrap holds on the tablet's combined screens.
		wrap(open(id.buttonMainP1, Part1Activity.class), id.practice_details_prev, id.practice_details_next,
				id.textViewPracticeDetailsPage, "3/3");
		wrap(open(id.buttonMainP2, Part2Activity.class), id.part2_details_prev, id.part2_details_next,
				id.textViewPart2DetailsPage, "4/4");
	}

	// ------------------------------------------------------------ steps shared by the tests

	private static void wrap(Activity a, int prev, int next, int page, String last) throws Exception {
		// Each screen opens on page 1: only the "1/" prefix is checked, as the page count differs
		// by screen.
		idle();
		assertEquals("1/", text(a, page).substring(0, 2));
		// Prev from the first page wraps to the last.
		menu(a, prev);
		assertEquals(last, text(a, page));
		// Next from the last page wraps back to the first.
		menu(a, next);
		assertEquals("1/", text(a, page).substring(0, 2));
	}

	/**
	 * A recording taken as begun (cap - 0.5) s ago: the recorder's next tick, a second after Record,
	 * reads cap seconds and goes on; the one after reads cap + 1 and stops it.
	 */
	private static void cap(Activity a, int record, int status, int cap) throws Exception {
		// Lets the screen settle before the take starts.
		idle();
		a.findViewById(record).performClick();
		// 100 bytes are written at the recorder's output path, so a file exists when the cap stops
		// the take.
		Files.write(Paths.get(shadowOf(field(a, "recorder", MediaRecorder.class)).getOutputPath()), new byte[100]);
		Throwable[] crash = {null}; // the recorder's Timer thread stops the recording: it must not throw
		// The default handler is swapped to catch exceptions from any thread, including the
		// Timer's, and restored in finally so later tests keep their own.
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
		try {
			// For cap 120 the start is put 119.5 s back: a tick near 120.5 s reads 120 and goes
			// on; the next, near 121.5 s, reads 121 and stops. The field is set with no
			// setAccessible call, so it must be reachable from this class.
			a.getClass().getDeclaredField("startRecordTime").set(a, new Date(System.currentTimeMillis() - cap * 1000L + 500));
			TestSupport.idleUntil(() -> text(a, status).endsWith("recorded."));
			idle();
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		// For cap 120 this expects "121s recorded.".
		assertEquals((cap + 1) + "s recorded.", text(a, status));
		// The caught exception, if any, is the assertion message.
		assertNull(String.valueOf(crash[0]), crash[0]);
	}

	private static void shortTake(Activity a, int record) throws Exception {
		idle();
		// The first click starts the take.
		a.findViewById(record).performClick();
		// The recorder is read while the take runs, so it can be checked after the stop.
		MediaRecorder recorder = field(a, "recorder", MediaRecorder.class);
		// Stopped with no file written; under the throwing shadow, stop() fails.
		a.findViewById(record).performClick();
		idle();
		// Released all the same after the stop.
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
	}

	private static void bannerDestroyed(ActivityController<? extends Activity> screen, int banner) throws Exception {
		// setup() runs create, start, post-create and resume.
		View ad = screen.setup().get().findViewById(banner);
		// ReflectionHelpers reads the banner's listener field.
		assertNotNull(ReflectionHelpers.getField(ad, "listener"));
		// The screen is closed right away, before its first interstitial.
		screen.pause().stop().destroy();
		// Destroying the screen clears the banner's listener.
		assertNull(ReflectionHelpers.getField(ad, "listener"));
	}

	/** Tip balloons show one after another from 10 s after the screen opens; a tap on one records it. */
	private static void tips(Activity a, String... names) throws Exception {
		// The handler reads and closes the same tip rows the screen writes.
		IEDatabaseHandler db = new IEDatabaseHandler(a);
		for (String name : names) {
			// Each tip is unshown before its turn, so the order of names is the order the balloons
			// must come.
			assertFalse(name, db.getIETip(name).hasTipShown());
			// 15 s of virtual time on the main looper is past the 10 s delay, and past the gap to
			// the next balloon after the previous tap.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
			// The newest popup window is taken to be the balloon for this name.
			PopupWindow balloon = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			assertTrue(name, balloon.isShowing());
			((ViewGroup) balloon.getContentView()).getChildAt(0).performClick();
			assertFalse(balloon.isShowing());
			assertTrue(name, db.getIETip(name).hasTipShown());
		}
		db.close();
	}

	/** Taps Model answer once the server has listed the question; checks the disclaimer and the page. */
	private static void modelAnswer(Activity a, int button, int question, int part, boolean disclaimer) throws Exception {
		// Waits until the button is enabled and its text green, which the screen sets once the
		// server has listed the question.
		TestSupport.idleUntil(() -> a.findViewById(button).isEnabled()
				&& ((TextView) a.findViewById(button)).getCurrentTextColor() == Color.parseColor(GlobalVars.gGREEN_COLOR));
		a.findViewById(button).performClick();
		// The disclaimer is found by its OK button in the latest dialog: present only on the first
		// use.
		assertEquals(disclaimer, v(dialog(), id.buttonDisclaimOK) != null);
		if (disclaimer) v(dialog(), id.buttonDisclaimOK).performClick();
		assertTrue(dialog().isShowing());
		// The WebView's last loaded URL is read through its shadow.
		String url = shadowOf((WebView) v(dialog(), id.webViewSampleDialog)).getLastLoadedUrl();
		// The expected URL is built from GlobalVars, so it holds whatever name is registered at
		// the time.
		assertEquals(GlobalVars.gSampleAnswersURL + "username=" + GlobalVars.gUserName + "&questionid=" + question
				+ "&PartNo=" + part + "&a=" + GlobalVars.gAppID, url);
		// The URL is fetched to check that the server returns a sample answer page.
		assertTrue(TestSupport.fetch(url).contains("<h3>Sample answer"));
		TestSupport.errorPageOnlyWhenThePageFails((WebView) v(dialog(), id.webViewSampleDialog));
	}

	/** Before sharing: the reminder to share; after sharing: the others' answers to the question. */
	private static void othersAnswers(Activity a, int users, int question, int part, boolean shared) throws Exception {
		// Settles the screen before the tap.
		idle();
		a.findViewById(users).performClick();
		// Not shared: the reminder is dismissed with Remind later, and no review screen is
		// expected.
		if (!shared) {
			v(dialog(), id.buttonUploadRemindLater).performClick();
			return;
		}
		// Shared: the review screen opens instead.
		QuestionReviewActivity review = TestSupport.next(a, QuestionReviewActivity.class);
		String url = shadowOf((WebView) review.findViewById(id.webViewQuestionReview)).getLastLoadedUrl();
		// This URL has a "?" before username, while the model-answer URL in modelAnswer() has
		// none.
		assertEquals(GlobalVars.gQuestionReviewURL + "?username=" + GlobalVars.gUserName + "&questionid=" + question
				+ "&PartNo=" + part + "&a=" + GlobalVars.gAppID, url);
		// The review page is fetched and must list answers shared by other users.
		assertTrue(TestSupport.fetch(url).contains("Answers shared by other users"));
	}

	/**
	 * Shares the recorded answer (an empty name refused first) and checks the question's online count
	 * rises by one once its page is shown again.
	 */
	private static void shareAndCount(Activity a, int upload, int count, int pager) throws Exception {
		// Waits for the online count to show before reading it.
		TestSupport.idleUntil(() -> a.findViewById(count).getVisibility() == View.VISIBLE);
		int before = Integer.parseInt(text(a, count));
		a.findViewById(upload).performClick();
		// OK with the name field empty must be refused.
		v(dialog(), id.buttonUserRegistrationOK).performClick();
		assertEquals("Please enter a valid name", text(dialog(), id.textViewUserRegistrationStatus));
		// Button 0: the registration dialog is already open, so share() only types the name.
		Dialog sent = share(a, 0, "Ann Lee");
		// The bar reads 100 once the upload has run.
		assertEquals(100, ((ProgressBar) v(sent, id.progressDialogUploadAnswer)).getProgress());
		assertFalse(sent.isShowing());
		// The upload button now reads "Shared".
		assertEquals("Shared", text(a, upload));
		// Swiping away and back shows the page again, which refreshes its count.
		swipe(a, pager, 1);
		swipe(a, pager, 0);
		// expected is copied into a final local because the lambda needs an effectively final
		// value.
		int expected = before + 1;
		// For a count of 3 before, the wait ends when it reads "4".
		TestSupport.idleUntil(() -> text(a, count).equals(String.valueOf(expected)));
	}

	/** Share button (0: already pressed), then the name (null: registered) and the terms, then the upload's end. */
	private static Dialog share(Activity a, int button, String name) throws Exception {
		// 0 means the share button was already pressed by the caller.
		if (button != 0) a.findViewById(button).performClick();
		// null means the name is already registered, so neither the name nor the terms dialog
		// shows.
		if (name != null) {
			((EditText) v(dialog(), id.editTextUserRegistrationName)).setText(name);
			v(dialog(), id.buttonUserRegistrationOK).performClick();
			v(dialog(), id.buttonTermsOfUseOK).performClick();
		}
		// The latest dialog by now is the upload dialog.
		Dialog upload = dialog();
		// Done when the dialog closes (upload succeeded) or shows its Close button (refused).
		TestSupport.idleUntil(() -> !upload.isShowing()
				|| v(upload, id.buttonDialogUploadAnswerClose).getVisibility() == View.VISIBLE);
		// The caller reads status and progress from the returned dialog.
		return upload;
	}

	/** Record, then Stop; the host writes no sound, so the test writes the file where the app recorded. */
	private static String record(Activity a, int button) throws Exception {
		// Settles the screen before the take.
		idle();
		a.findViewById(button).performClick();
		// The activity's isRecording field must be true after the first click.
		assertTrue(field(a, "isRecording", Boolean.class));
		// The shadow recorder gives the path the app set for output.
		String path = shadowOf(field(a, "recorder", MediaRecorder.class)).getOutputPath();
		// 1000 bytes make the file exist at that path.
		Files.write(Paths.get(path), new byte[1000]);
		// The second click stops the take.
		a.findViewById(button).performClick();
		idle();
		// ShadowMediaPlayer is told the file lasts 1000 ms, so playback of it can start and end.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Callers check the file name for the question or card id.
		return path;
	}

	/** Review plays the recording to its end. */
	private static void review(Activity a, int button, String playing, String idle) throws Exception {
		// Starts playback.
		a.findViewById(button).performClick();
		idle();
		// The label while playing.
		assertEquals(playing, text(a, button));
		// 1100 ms of virtual time is past the 1000 ms registered by record(), so playback ends.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		// The label after the end.
		assertEquals(idle, text(a, button));
	}

	/**
	 * Taps a locked row and checks the store intent; the caller keeps it to send results back.
	 */
	private static ShadowActivity.IntentForResult locked(Activity list, int listView, int row, int partNo, int request) {
		tapRow(list, listView, row);
		// The store must be started for result; the request code tells the list which reply it is.
		ShadowActivity.IntentForResult store = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(IEStoreActivity.class.getName(), store.intent.getComponent().getClassName());
		assertEquals(partNo, store.intent.getIntExtra("PartNo", 0));
		assertEquals(request, store.requestCode);
		return store;
	}


	/**
	 * Every call starts the app's launcher afresh and taps the given button.
	 */
	private static <T extends Activity> T open(int launcherButton, Class<T> type) {
		MainLauncherActivity launcher = TestSupport.startApp();
		launcher.findViewById(launcherButton).performClick();
		// The activity that the launcher started, of the expected type.
		return TestSupport.next(launcher, type);
	}

	/**
	 * Opens the topic on the given row as a phone details screen.
	 */
	private static PracticeDetailsActivity topic(Part1Activity list, int row) throws Exception {
		tapRow(list, id.listViewPart1, row);
		PracticeDetailsActivity d = TestSupport.next(list, PracticeDetailsActivity.class);
		// Lets the details screen settle before the test reads it.
		idle();
		return d;
	}

	/**
	 * The item click passes a null view and id 0, so the list's listener must use only the
	 * position.
	 */
	private static void tapRow(Activity a, int listView, int pos) {
		((ListView) a.findViewById(listView)).performItemClick(null, pos, 0);
	}

	/** The row as the list's adapter draws it. */
	private static View row(Activity a, int listView, int pos) {
		// The cast fails at once if the id is not a ListView.
		ListView list = (ListView) a.findViewById(listView);
		// A null convertView makes the adapter build a new row from its current data.
		return list.getAdapter().getView(pos, null, list);
	}

	/** A swipe ends in the pager selecting the next page. */
	private static void swipe(Activity a, int pager, int page) throws Exception {
		((ViewPager) a.findViewById(pager)).setCurrentItem(page, true);
		// Lets the page change settle before the counter is read.
		idle();
	}

	/**
	 * clickMenuItem goes through the activity's options-item handling.
	 */
	private static void menu(Activity a, int item) throws Exception {
		shadowOf(a).clickMenuItem(item);
		// Runs the work the menu item posted.
		idle();
	}

	/**
	 * getDeclaredField looks only at the runtime class, not its superclasses.
	 */
	private static <T> T field(Activity a, String name, Class<T> type) throws Exception {
		// The cast throws ClassCastException if the field holds another type.
		return type.cast(a.getClass().getDeclaredField(name).get(a));
	}


	/**
	 * Looks up a view in a Dialog, a View, or anything else, which is cast to Activity.
	 */
	private static View v(Object in, int viewId) {
		return in instanceof Dialog ? ((Dialog) in).findViewById(viewId)
				: in instanceof View ? ((View) in).findViewById(viewId) : ((Activity) in).findViewById(viewId);
	}

	/**
	 * The view found must be a TextView or the cast throws.
	 */
	private static String text(Object in, int viewId) {
		return ((TextView) v(in, viewId)).getText().toString();
	}

	/**
	 * The latest dialog may already be dismissed; callers check isShowing() where it matters.
	 */
	private static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * A condition that holds at once: one call to idleUntil.
	 */
	private static void idle() throws Exception {
		TestSupport.idleUntil(() -> true);
	}
}
