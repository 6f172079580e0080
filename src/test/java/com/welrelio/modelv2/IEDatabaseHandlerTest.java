/*
 * Robolectric tests of IEDatabaseHandler that work on a fresh copy of the bundled database. The
 * @Before step checks that no database exists yet, copies one in and stamps its version. Each test
 * then calls the handler's write methods and checks the results through its read queries, so every
 * write is proved by a later read.
 */
package com.welrelio.modelv2;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class IEDatabaseHandlerTest {
	private Context context;
	private IEDatabaseHandler db;

	@Before
	public void copyTheBundledDatabase() throws Exception {
		context = RuntimeEnvironment.getApplication();
		db = new IEDatabaseHandler(context);
		// This assertion fails if a copy from an earlier test is still on the path, so each test
		// must start with no database.
		assertFalse(db.checkDataBaseExist());
		db.copyDataBase();
		// The version is stamped after the copy, and the first test reads that stamp back as 31.
		db.updateDBVersion();
	}

	@Test
	public void firstCopyIsStampedWhereTheHelperOpensIt() {
		assertTrue(db.checkDataBaseExist());
		assertTrue(context.getDatabasePath("iespeaking.sqlite").exists());
		assertEquals(31, db.getDBVersion());
		assertTrue(db.isDatabaseVersionOK());
		assertEquals("31", db.getDBStringVersion());
	}

	@Test
	public void progressMarksAreClearedByANewSession() {
		db.markQuestion1DonePractising(1);
		db.markQuestion3DonePractising(5001);
		db.markCueCardDonePractising(201);
		// The expected counts of 1 hold only if question 1 and question 5001 belong to the first
		// topic returned for their part.
		assertEquals(1, db.getListOfPart1Topics().get(0).NumDone);
		assertEquals(1, db.getListOfPart3Topics().get(0).NumDone);
		assertEquals(1, db.getListOfDoneCueCardIDs().size());

		db.newSession();
		assertEquals(0, db.getDoneQuestion1IDs().size());
		assertEquals(0, db.getDoneQuestions3IDs().size());
		assertEquals(0, db.getListOfDoneCueCardIDs().size());
	}

	@Test
	public void aTestsTimesAreStoredAndReadBack() {
		// getTest does not fill Questions here, so they are loaded and assigned before
		// nextQuestion is called.
		IETest test = db.getTest("T01");
		test.Questions = db.getQuestionsOfTest("T01");
		test.markStartTime(context);
		IEQuestion q = test.nextQuestion();
		q.markAskedWhen4ATest(context);
		q.markDoneWhen4ATest(context);
		test.markDonePractising(context);

		// These values are read back from the database, not from the in-memory test, so the times
		// must have been written.
		ArrayList<IETest> done = db.getListOfDoneTests();
		assertEquals(1, done.size());
		assertNotNull(done.get(0).TestTime);
		assertNotNull(done.get(0).TestEndTime);
		IEQuestion read = db.getQuestionsOfTest("T01").get(0);
		assertEquals(1, read.DonePractising);
		assertNotNull(read.AskedWhen);
		assertNotNull(read.DoneWhen);
	}

	@Test
	public void aUserIsCreatedAndAgreesToTheTerms() {
		assertEquals("", db.getUserName());
		assertFalse(db.hasTOUShown());
		assertTrue(db.createUser("Ann", "1", "Ann_1"));
		db.TOUAgreed();
		// The stored user name is the third argument given to createUser, not the first.
		assertEquals("Ann_1", db.getUserName());
		assertTrue(db.hasTOUShown());
	}

	@Test
	public void purchasesAreRecordedAndUnlock() {
		assertEquals(0, db.hasTopic1sBought());
		assertEquals(2, db.getNumTopicPart1Locked());
		assertEquals(4, db.getNumQuestionsTopicPart1Locked());
		db.Topics1Bought();
		db.enableAllTopics1();
		assertEquals(1, db.hasTopic1sBought());
		assertEquals(0, db.getNumTopicPart1Locked());
		// Buying part 1 topics leaves cue cards and tests locked.
		assertEquals(0, db.hasCueCardsBought());
		assertEquals(2, db.getNumCueCardsLocked());
		assertEquals(1, db.getNumTestsLocked());
	}
}
