/*
 * Drives the store through the launcher's Pro button against the server replacement and the seeded
 * database, then checks the results through IEDatabaseHandler. One case leaves the billing answer
 * unset and expects nothing bought. One scripts paid answers for all three products and feeds each
 * result back to the launcher. One opens the store with PartNo 2 and checks that only cue cards
 * and Part 3 are unlocked.
 */
package com.welrelio.iespeaking2;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.welrelio.TestSupport;
import com.welrelio.modelv2.IEDatabaseHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import appstore.AppStoreBilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IEStoreActivityTest {
	private MainLauncherActivity launcher;
	private Intent storeIntent;

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
		launcher = TestSupport.startApp();
	}

	private IEStoreActivity openStoreFromTheProButton() {
		launcher.findViewById(R.id.buttonMainLauncherPro).performClick();
		// The intent is kept so each paid result can be delivered back to the launcher under the
		// same request.
		storeIntent = shadowOf(launcher).getNextStartedActivityForResult().intent;
		// The Pro button must ask for all three rows.
		assertEquals(0, storeIntent.getExtras().getInt("PartNo"));
		return TestSupport.next(launcher, IEStoreActivity.class);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void anUnpaidPurchaseUnlocksNothing() {
		IEStoreActivity store = openStoreFromTheProButton();
		// Counts come from the seeded data: 2 locked Part 1 topics with 4 questions, 2 cue cards
		// with 2 Part 3 questions, and 1 test.
		assertEquals("Unlock 2 Part 1 topics (4 questions)", text(store, R.id.textViewStoreTopics1));
		assertEquals("Unlock 2 cue cards and their Part 3 topics (2 questions)", text(store, R.id.textViewStoreCueCards));
		assertEquals("Unlock 1 tests", text(store, R.id.textViewStoreTests));

		store.findViewById(R.id.buttonStoreTopics1).performClick();
		// Any reply posted to the main looper runs before the checks.
		ShadowLooper.idleMainLooper();
		assertTrue(text(store, R.id.textViewStoreStatus).startsWith("The purchase was not completed"));
		// An unpaid answer keeps the store open and the purchase flag at 0.
		assertFalse(store.isFinishing());
		IEDatabaseHandler db = new IEDatabaseHandler(store);
		assertEquals(0, db.hasTopic1sBought());
		assertEquals(2, db.getNumTopicPart1Locked());
		db.close();
	}

	@Test
	public void thePaidPurchasesUnlockAllAndTheProButtonHides() {
		int[] buttons = {R.id.buttonStoreTopics1, R.id.buttonStoreCueCards, R.id.buttonStoreTests};
		String[] products = {"topics1", "cuecards", "tests"};
		for (int i = 0; i < 3; i++) {
			IEStoreActivity store = openStoreFromTheProButton();
			// Called before the click that starts the purchase.
			AppStoreBilling.answerPaidInTest(products[i]);
			store.findViewById(buttons[i]).performClick();
			ShadowLooper.idleMainLooper();
			assertTrue(store.isFinishing());
			assertEquals(Activity.RESULT_OK, shadowOf(store).getResultCode());
			// Handing the result back lets the launcher reload; after all three purchases the Pro
			// button is expected to be hidden.
			shadowOf(launcher).receiveResult(storeIntent, Activity.RESULT_OK, null);
		}
		IEDatabaseHandler db = new IEDatabaseHandler(launcher);
		assertEquals(0, db.getNumTopicPart1Locked());
		assertEquals(0, db.getNumCueCardsLocked());
		assertEquals(0, db.getNumQuestionsPart3Locked());
		assertEquals(0, db.getNumTestsLocked());
		db.close();
		assertEquals(View.GONE, launcher.findViewById(R.id.buttonMainLauncherPro).getVisibility());
	}

	@Test
	public void theCueCardStoreOffersAndUnlocksOnlyCueCardsWithPart3Topics() {
		Intent intent = new Intent(launcher, IEStoreActivity.class).putExtra("PartNo", 2);
		IEStoreActivity store = Robolectric.buildActivity(IEStoreActivity.class, intent).setup().get();
		assertEquals(View.GONE, store.findViewById(R.id.buttonStoreTopics1).getVisibility());
		assertEquals(View.GONE, store.findViewById(R.id.buttonStoreTests).getVisibility());
		AppStoreBilling.answerPaidInTest("cuecards");
		store.findViewById(R.id.buttonStoreCueCards).performClick();
		ShadowLooper.idleMainLooper();
		IEDatabaseHandler db = new IEDatabaseHandler(store);
		assertEquals(1, db.hasCueCardsBought());
		assertEquals(0, db.getNumCueCardsLocked());
		assertEquals(0, db.getNumQuestionsPart3Locked());
		// The other products stay locked: the 2 Part 1 topics and the 1 test from the seed.
		assertEquals(2, db.getNumTopicPart1Locked());
		assertEquals(1, db.getNumTestsLocked());
		db.close();
	}
}
