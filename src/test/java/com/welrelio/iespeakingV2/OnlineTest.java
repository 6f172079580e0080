package com.welrelio.iespeakingV2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welrelio.TestSupport;
import com.welrelio.iespeaking2.GlobalVars;
import com.welrelio.iespeaking2.IEArticleActivity;
import com.welrelio.iespeaking2.MainLauncherActivity;
import com.welrelio.iespeaking2.R;
import com.welrelio.modelv2.IEDatabaseHandler;
import com.welrelio.modelv2.IEQuestion;
import com.welrelio.modelv2.IETest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ieserver.IEServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher's banner and feedback badge, sharing a done test, its online answers and the online feedback. */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
	}

	/** The server's banner with its close "x"; a tap (Action 1) opens the article, the "x" hides both. */
	@Test
	public void bannerOpensItsArticleAndItsCloseHidesIt() throws Exception {
		// The run's server shows no banner; a second one serves a banner from a copy of its data.
		Path data = tmp.newFolder().toPath();
		Files.createDirectories(data.resolve("articles"));
		Files.copy(new File("stubs/server/data/articles/welcome.html").toPath(), data.resolve("articles/welcome.html"));
		Files.write(data.resolve("settings.properties"),
				"message=<b>Welcome!</b> Tap here\naction=1\narticle=welcome\n".getBytes(StandardCharsets.UTF_8));
		IEServer bannerServer = IEServer.start(0, data.toFile());
		String feedbackURL = GlobalVars.gGetNumFeedbackURL;
		// Only the feedback-count URL is pointed at the banner server; finally restores it so
		// later tests reach the run's server.
		GlobalVars.gGetNumFeedbackURL = "http://localhost:" + bannerServer.getPort() + "/GetNumFeedback";
		try {
			MainLauncherActivity launcher = TestSupport.startApp();
			TextView banner = launcher.findViewById(R.id.textViewMainMessage);
			TextView close = launcher.findViewById(R.id.textViewMainMessageClose);
			TestSupport.idleUntil(() -> banner.getVisibility() == View.VISIBLE);
			// The HTML tags are dropped from the shown text.
			assertEquals("Welcome! Tap here", banner.getText().toString());
			assertEquals(View.VISIBLE, close.getVisibility());

			banner.performClick();
			IEArticleActivity article = TestSupport.next(launcher, IEArticleActivity.class);
			String url = shadowOf((WebView) article.findViewById(R.id.webViewArticle)).getLastLoadedUrl();
			assertEquals("http://localhost:" + bannerServer.getPort() + "/articles/welcome", url);
			assertTrue(TestSupport.fetch(url).contains("<h3>Welcome</h3>"));

			close.performClick();
			assertEquals(View.GONE, banner.getVisibility());
			assertEquals(View.GONE, close.getVisibility());
			// Back on the main screen, the server's reply (it sets the badge's text) leaves it closed
			TextView badge = launcher.findViewById(R.id.textViewMainNumFeedback);
			// Cleared so the wait below sees this resume's reply, not the earlier one.
			badge.setText("");
			new Instrumentation().callActivityOnResume(launcher);
			TestSupport.idleUntil(() -> badge.getText().length() > 0);
			assertEquals(View.GONE, banner.getVisibility());
		} finally {
			GlobalVars.gGetNumFeedbackURL = feedbackURL;
			bannerServer.stop();
		}
	}

	/** A done test shared from its review: name, terms, init, one upload per answer, done. */
	@Test
	public void sharingADoneTestUploadsEachAnswerAndShowsShared() throws Exception {
		TestReviewDetailsActivity review = doneTest(TestSupport.startApp(), "T01");
		Button share = review.findViewById(R.id.buttonTestReviewDetailsUpload);
		assertEquals("Share your Answers", share.getText().toString());
		share.performClick();
		Dialog names = ShadowDialog.getLatestDialog();
		((EditText) names.findViewById(R.id.editTextUserRegistrationName)).setText("Eve!");
		names.findViewById(R.id.buttonUserRegistrationOK).performClick();
		assertEquals("Please enter a valid name", ((TextView) names.findViewById(R.id.textViewUserRegistrationStatus)).getText().toString());
		assertTrue(names.isShowing());
		register(review, "Eve");

		String page = TestSupport.fetch(GlobalVars.gListTestURL + "?username=" + GlobalVars.gUserName + "&testcode=T01");
		// Only this user's block is searched, up to its first </ol>, so other users' answers are
		// not counted.
		String mine = page.substring(page.indexOf("<b>Eve</b> (you)"));
		Matcher m = Pattern.compile("Question (\\d+):").matcher(mine.substring(0, mine.indexOf("</ol>")));
		StringJoiner ids = new StringJoiner(",");
		while (m.find()) ids.add(m.group(1));
		// Each answered row of T01 once; row 4, the Part 2 preparation, has no answer
		assertEquals("1,2,3,5,6,7", ids.toString());
	}

	/** Online answers before sharing remind to share; after it the page lists the user's test. */
	@Test
	public void onlineAnswersOfASharedTestShowTheServersListOfIt() throws Exception {
		TestReviewDetailsActivity review = doneTest(TestSupport.startApp(), "T01");
		Button online = review.findViewById(R.id.buttonTestReviewDetailsOnlineAnswers);
		online.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonUploadRemindNow).performClick();
		register(review, "Dan");

		online.performClick();
		OnlineTestReviewActivity answers = TestSupport.next(review, OnlineTestReviewActivity.class);
		String url = shadowOf((WebView) answers.findViewById(R.id.webViewOnlineTestReview)).getLastLoadedUrl();
		// The page is asked for the user's test together with the app ID and the database version.
		assertEquals(GlobalVars.gListTestURL + "?username=" + GlobalVars.gUserName + "&testcode=T01&a="
				+ GlobalVars.gAppID + "&dbv=" + GlobalVars.gDBVersion, url);
		assertTrue(TestSupport.fetch(url).contains("<b>Dan</b> (you)"));
		TestSupport.errorPageOnlyWhenThePageFails((WebView) answers.findViewById(R.id.webViewOnlineTestReview));
	}

	/** Other users' tests of the test the user shared, counted by the launcher's badge and listed by Review. */
	@Test
	public void reviewShowsOtherUsersTestsAndTheBadgeCountsThemUntilViewed() throws Exception {
		TestReviewDetailsActivity review = doneTest(TestSupport.startApp(), "T02");
		Button share = review.findViewById(R.id.buttonTestReviewDetailsUpload);
		share.performClick();
		register(review, "Bob");
		// Counted before the second user shares, so it is the number of T02 tests by users other
		// than that one.
		int others = TestSupport.fetch(GlobalVars.gListTestURL + "?testcode=T02").split("<div class='item'>").length - 1;
		// Amy's phone: the same app without Bob's name and sharing mark
		GlobalVars.gUserName = "";
		assertTrue(new File(GlobalVars.gTestDataFolder, "T02.uploaded").delete());
		share.performClick();
		register(review, "Amy");

		MainLauncherActivity launcher = TestSupport.startApp();
		TextView badge = launcher.findViewById(R.id.textViewMainNumFeedback);
		TestSupport.idleUntil(() -> badge.getVisibility() == View.VISIBLE);
		assertEquals(String.valueOf(others), badge.getText().toString());

		launcher.findViewById(R.id.buttonMainReview).performClick();
		OnlineFeedbackActivity feedback = TestSupport.next(launcher, OnlineFeedbackActivity.class);
		WebView web = feedback.findViewById(R.id.webViewOnlineFeedback);
		// Both feedback pages are loaded with viewed=0 and the same query.
		String tail = "?username=" + GlobalVars.gUserName + "&viewed=0&a=" + GlobalVars.gAppID + "&dbv=" + GlobalVars.gDBVersion;
		assertEquals(GlobalVars.gFeedbackURL + "Feedback101" + tail, shadowOf(web).getLastLoadedUrl());
		feedback.findViewById(R.id.buttonOnlineFeedBackTests).performClick();
		assertEquals(GlobalVars.gFeedbackURL + "TestFeedback101" + tail, shadowOf(web).getLastLoadedUrl());
		String page = TestSupport.fetch(shadowOf(web).getLastLoadedUrl());
		assertTrue(page, page.contains("<h4>Test T02</h4>") && page.contains("<b>Bob</b> <span class='new'>NEW</span>"));
		TestSupport.errorPageOnlyWhenThePageFails(web);

		// Seen now: the badge is hidden on the next start
		TextView seen = TestSupport.startApp().findViewById(R.id.textViewMainNumFeedback);
		// Once the page has been seen, the count is 0 and the badge stays hidden.
		TestSupport.idleUntil(() -> "0".contentEquals(seen.getText()));
		assertEquals(View.GONE, seen.getVisibility());
	}

	/** A refusal: the same user shares the test again after a new session; the server's text is shown and -2 opens online answers. */
	@Test
	public void sharingATestTwiceShowsTheRefusalAndOpensOnlineAnswers() throws Exception {
		MainLauncherActivity launcher = TestSupport.startApp();
		TestReviewDetailsActivity review = doneTest(launcher, "T01");
		review.findViewById(R.id.buttonTestReviewDetailsUpload).performClick();
		register(review, "Cleo");
		// The new session runs while the user name is still set, so the second share comes from
		// the same user.
		shadowOf(launcher).clickMenuItem(R.id.menu_main_newsession);
		AlertDialog newSession = ShadowAlertDialog.getLatestAlertDialog();
		newSession.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idleUntil(() -> !newSession.isShowing());

		review = doneTest(launcher, "T01");
		review.findViewById(R.id.buttonTestReviewDetailsUpload).performClick();
		Dialog upload = ShadowDialog.getLatestDialog();
		TextView status = upload.findViewById(R.id.textViewDialogUploadStatus);
		TestSupport.idleUntil(() -> "You have already shared this test.".contentEquals(status.getText()));
		assertEquals(View.VISIBLE, upload.findViewById(R.id.buttonDialogUploadAnswerClose).getVisibility());
		// The refusal sets gCanViewWithoutUpload, which lets the online answers open below without
		// a share.
		assertTrue(GlobalVars.gCanViewWithoutUpload);
		assertEquals("Share your Answers", ((Button) review.findViewById(R.id.buttonTestReviewDetailsUpload)).getText().toString());

		review.findViewById(R.id.buttonTestReviewDetailsOnlineAnswers).performClick();
		TestSupport.next(review, OnlineTestReviewActivity.class);
	}

	/**
	 * Takes the test through the calls TestListActivity makes (the host's recorder writes no file,
	 * so the answers are written here), then opens it from the launcher's test list.
	 */
	private static TestReviewDetailsActivity doneTest(MainLauncherActivity launcher, String testId) throws IOException {
		IEDatabaseHandler db = new IEDatabaseHandler(launcher);
		IETest test = db.getTest(testId);
		test.Questions = db.getQuestionsOfTest(testId);
		db.close();
		test.markStartTime(launcher);
		for (IEQuestion q : test.Questions) {
			q.markAskedWhen4ATest(launcher);
			// Rows with no time limit and the 60 s Section 2 preparation get no answer file,
			// matching what TestListActivity records.
			if (q.MaxTimeAllowed > 0 && !(q.Section == 2 && q.MaxTimeAllowed == 60)) {
				Files.write(new File(q.getWaveFilePath4Test()).toPath(), ("answer " + q.ID).getBytes(StandardCharsets.UTF_8));
				q.markDoneWhen4ATest(launcher);
			}
		}
		test.markDonePractising(launcher);

		launcher.findViewById(R.id.buttonMainDoATest).performClick();
		TestListActivity list = TestSupport.next(launcher, TestListActivity.class);
		ListView rows = list.findViewById(R.id.listViewTestList);
		for (int i = 0; i < rows.getCount(); i++)
			if (((IETest) rows.getItemAtPosition(i)).TestID.equals(testId)) rows.performItemClick(null, i, i);
		return TestSupport.next(list, TestReviewDetailsActivity.class);
	}

	/** Answers the name dialog (and the terms, the first time), then waits for the uploads to end in "Shared". */
	private static void register(TestReviewDetailsActivity review, String name) throws Exception {
		Dialog names = ShadowDialog.getLatestDialog();
		((EditText) names.findViewById(R.id.editTextUserRegistrationName)).setText(name);
		names.findViewById(R.id.buttonUserRegistrationOK).performClick();
		// The terms dialog only appears until it has been accepted once.
		if (!GlobalVars.gHasShownTOU) ShadowDialog.getLatestDialog().findViewById(R.id.buttonTermsOfUseOK).performClick();
		Dialog upload = ShadowDialog.getLatestDialog();
		// Waiting until the upload dialog closes means every answer was sent.
		TestSupport.idleUntil(() -> !upload.isShowing());
		assertEquals("Shared", ((Button) review.findViewById(R.id.buttonTestReviewDetailsUpload)).getText().toString());
	}
}
