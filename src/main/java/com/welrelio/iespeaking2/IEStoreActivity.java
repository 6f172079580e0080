/*
 * Offers three one-off purchases and turns a paid answer into unlocked content in the local
 * database. onCreate reads the locked counts and owned flags once, closes the handler, and builds
 * each row through setUpItem. A tap on an unowned row goes through buy to AppStoreBilling, whose
 * listener calls unlock only when the answer is paid. unlock writes the purchase flag, enables the
 * matching content and finishes with RESULT_OK so the caller can reload.
 */
package com.welrelio.iespeaking2;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welrelio.modelv2.IEDatabaseHandler;

import appstore.AppStoreBilling;

/**
 * The store: unlocks all Part 1 topics, all cue cards with the Part 3 topics, or all tests. The
 * Bundle int "PartNo" says which purchases concern the caller: 0 all of them, 1 the Part 1 topics,
 * 2 and 3 the cue cards. A purchase the store answers paid is recorded, unlocks what it covers and
 * ends the screen with RESULT_OK.
 */
public class IEStoreActivity extends Activity {
	/**
	 * Product ids sent to AppStoreBilling and matched again in unlock when the answer comes back.
	 */
	private static final String TOPICS1 = "topics1";
	private static final String CUECARDS = "cuecards";
	private static final String TESTS = "tests";

	private int PartNo = 0;
	private AppStoreBilling billing;
	private TextView txtStatus;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ie_store);

		if (getIntent().getExtras() != null) PartNo = getIntent().getExtras().getInt("PartNo", 0);
		billing = new AppStoreBilling();
		txtStatus = (TextView) findViewById(R.id.textViewStoreStatus);

		IEDatabaseHandler db = new IEDatabaseHandler(this);
		// Labels are built before the handler is closed and are not refreshed while the screen is
		// open; for example, 2 locked topics holding 4 questions give "2 Part 1 topics (4
		// questions)".
		String topics1 = String.valueOf(db.getNumTopicPart1Locked()) + " Part 1 topics ("
				+ String.valueOf(db.getNumQuestionsTopicPart1Locked()) + " questions)";
		String cueCards = String.valueOf(db.getNumCueCardsLocked()) + " cue cards and their Part 3 topics ("
				+ String.valueOf(db.getNumQuestionsPart3Locked()) + " questions)";
		String tests = String.valueOf(db.getNumTestsLocked()) + " tests";
		boolean ownTopics1 = db.hasTopic1sBought() == 1;
		boolean ownCueCards = db.hasCueCardsBought() == 1;
		boolean ownTests = db.hasTestsBought() == 1;
		db.close();

		setUpItem(R.id.textViewStoreTopics1, R.id.buttonStoreTopics1, "Unlock " + topics1, TOPICS1, ownTopics1,
				PartNo == 0 || PartNo == 1);
		setUpItem(R.id.textViewStoreCueCards, R.id.buttonStoreCueCards, "Unlock " + cueCards, CUECARDS, ownCueCards,
				PartNo == 0 || PartNo == 2 || PartNo == 3);
		// The tests row appears only for PartNo 0; PartNo 2, for example, shows just the cue-card
		// row.
		setUpItem(R.id.textViewStoreTests, R.id.buttonStoreTests, "Unlock " + tests, TESTS, ownTests, PartNo == 0);
		initActionBar();
	}

	private void setUpItem(int textId, int buttonId, String text, final String productId, boolean owned, boolean shown) {
		TextView txt = (TextView) findViewById(textId);
		Button btn = (Button) findViewById(buttonId);
		// A row hidden for this PartNo gets neither text nor a click listener.
		if (!shown) {
			txt.setVisibility(View.GONE);
			btn.setVisibility(View.GONE);
			return;
		}
		txt.setText(text);
		// An owned product gets a disabled button and no listener, so it cannot be bought again
		// from here.
		if (owned) {
			btn.setText("Unlocked");
			btn.setEnabled(false);
			btn.setTextColor(Color.parseColor(GlobalVars.gDISABLETEXT_COLOR));
		} else {
			btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					buy(productId);
				}
			});
		}
	}

	private void buy(String productId) {
		txtStatus.setText("Contacting the store...");
		billing.purchase(this, productId, new AppStoreBilling.PurchaseListener() {
			public void onPurchaseFinished(String productId, boolean paid) {
				if (paid) unlock(productId);
				else txtStatus.setText("The purchase was not completed. Nothing has been unlocked.");
			}
		});
	}

	/**
	 * Any product id other than the two above falls into the tests branch. Cue cards also enable
	 * the Part 3 topics, matching the cue-card label.
	 */
	private void unlock(String productId) {
		IEDatabaseHandler db = new IEDatabaseHandler(this);
		if (TOPICS1.equals(productId)) {
			db.Topics1Bought();
			db.enableAllTopics1();
		} else if (CUECARDS.equals(productId)) {
			db.CueCardsBought();
			db.enableAllCueCards();
			db.enableAllTopics3();
		} else {
			db.TestsBought();
			db.enableAllTests();
		}
		db.close();
		// The result is set before finish, so the caller's onActivityResult sees RESULT_OK and
		// reloads its lists.
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@SuppressLint("NewApi")
	private void initActionBar() {
		ActionBar ac = getActionBar();
		if (ac != null) ac.setDisplayHomeAsUpEnabled(true);
	}
}
