/*
 * Lists the user's finished tests, each with how many of its questions were practised, and shows
 * counts of new online feedback for questions and for tests. The totals and the already-viewed
 * counts come from saved state or from intent extras, and onResume shows the difference between
 * them. Either feedback button opens the online feedback screen with the old viewed counts, then
 * marks everything as viewed in memory and in the database, so both counts read zero on return.
 * Tapping a test row opens that test's details screen.
 */
package com.welrelio.iespeakingV2;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.welrelio.iespeaking2.GlobalVars;
import com.welrelio.iespeaking2.R;
import com.welrelio.modelv2.IEDatabaseHandler;
import com.welrelio.modelv2.IEQuestion;
import com.welrelio.modelv2.IETest;

import java.util.ArrayList;

public class TestReviewActivity extends Activity {
	
	private TextView txtNumQ;
	private TextView txtNumT;
	private Button btnQuestionOnlineReview;
	private Button btnTestOnlineReview;
	
	
	/**
	 * Total feedback items and how many were already seen; all four stay 0 when neither saved
	 * state nor extras supply them.
	 */
	private int NumQ;
	private int NumT;
	private int NumQViewed;
	private int NumTViewed;
	
	
	ArrayList<IETest> Tests;
	TestReviewAdapter mAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test_review);
		
		if (savedInstanceState != null) {
			NumQ = savedInstanceState.getInt("NumQ");
			NumT =  savedInstanceState.getInt("NumT");
			NumQViewed =  savedInstanceState.getInt("NumQViewed");
			NumTViewed =  savedInstanceState.getInt("NumTViewed");
		} else {
			if (this.getIntent().getExtras() != null) {
				NumQ = this.getIntent().getExtras().getInt("NumQ");
				NumT =  this.getIntent().getExtras().getInt("NumT");
				NumQViewed =  this.getIntent().getExtras().getInt("NumQViewed");
				NumTViewed =  this.getIntent().getExtras().getInt("NumTViewed");
			}
		}
		
		
		txtNumQ = (TextView)findViewById(R.id.textViewReviewNumQ);
		txtNumT = (TextView)findViewById(R.id.textViewReviewNumT);		
		
		ListView lv = (ListView)findViewById(R.id.listViewTestReviewDetails);
		
		IEDatabaseHandler db = new IEDatabaseHandler(this);
		// This also refreshes the global flag that turns off ads for tests, based on whether tests
		// were bought.
		GlobalVars.gNoAdForTests = (db.hasTestsBought() == 1);
		Tests = db.getListOfDoneTests();
		// Each row shows how many of the test's questions were answered
		for (IETest t : Tests) {
			for (IEQuestion q : db.getQuestionsOfTest(t.TestID)) {
				// Adds to whatever the counters already hold; adding DonePractising counts a
				// practised question when its flag is 1, so a test with three questions, two of
				// them practised, gains 3 and 2.
				t.NumQuestions++;
				t.NumQuestionsDone += q.DonePractising;
			}
		}
		// The handler is closed once every row is counted; the adapter receives only the loaded
		// objects.
		db.close();

		mAdapter = new TestReviewAdapter(this, Tests);
		lv.setAdapter(mAdapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Any failure while opening the details is ignored, and the list stays as it was.
				try {
					IETest t = mAdapter.getItem(position);
					if (t != null) showDetails(t);
				}
				catch (Exception e) {
					
				}
			}
			
		});
		
		initActionBar();
		
		btnQuestionOnlineReview = (Button)findViewById(R.id.buttonReviewAnswerFeedback);
		btnTestOnlineReview = (Button)findViewById(R.id.buttonReviewTestFeedback);

		btnQuestionOnlineReview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				btnQuestionOnlineReviewHandler();
			}
		});

		btnTestOnlineReview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				btnTestOnlineReviewHandler();
			}
		});
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		

		// Unseen counts are clamped at zero: NumQ 5 with NumQViewed 7 would give -2, so 0 is
		// shown.
		int nQ = NumQ - NumQViewed;
		int nT = NumT - NumTViewed;
		if (nQ < 0) nQ = 0;
		if (nT < 0) nT = 0;
		
		txtNumQ.setText(String.valueOf(nQ));
		txtNumT.setText(String.valueOf(nT));
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	@SuppressLint("NewApi")
	private void initActionBar() {
		int sdkVer = android.os.Build.VERSION.SDK_INT;
		try {
			if (sdkVer >= Build.VERSION_CODES.HONEYCOMB) {
				ActionBar ac = getActionBar();
				if (ac != null) ac.setDisplayHomeAsUpEnabled(true);
			} 
		} catch (Exception e) {			
		}
	}
	
	
	
	private void showDetails(IETest test) {
		Intent intent = new Intent(this, TestReviewDetailsActivity.class);
		intent.putExtra("TestID", test.TestID);
		this.startActivity(intent);
	}
	
	
	private void btnQuestionOnlineReviewHandler() {
		 Intent intent = new Intent(this, OnlineFeedbackActivity.class);
		 intent.putExtra("Display", 0); // 0 - Questions	
		 // These extras carry the counts from before this visit; updateViewed runs after they are
		 // added, so the feedback screen receives the previous counts rather than the totals.
		 intent.putExtra("NumQViewed", NumQViewed);
		 intent.putExtra("NumTViewed", NumTViewed);
		 updateViewed();
		 this.startActivity(intent);
	}
	
	private void btnTestOnlineReviewHandler() {
		 Intent intent = new Intent(this, OnlineFeedbackActivity.class);
		 intent.putExtra("Display", 1); // 1 - Tests	
		 intent.putExtra("NumQViewed", NumQViewed);
		 intent.putExtra("NumTViewed", NumTViewed);		 
		 updateViewed();
		 this.startActivity(intent);
	}

	/**
	 * Marks all current feedback as seen in memory and in the database; when the user returns,
	 * onResume shows 0 and 0.
	 */
	private void updateViewed() {
		NumQViewed = NumQ;
		NumTViewed = NumT;

		IEDatabaseHandler db = new IEDatabaseHandler(this);
		db.updateNumQHasViewed(NumQViewed);
		db.updateNumTHasViewed(NumTViewed);
		db.close();		
	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saving the viewed counts means a recreated screen keeps the updated values, since
		// onCreate prefers saved state over the older intent extras.
		outState.putInt("NumQ", NumQ);
		outState.putInt("NumT", NumT);
		outState.putInt("NumQViewed",NumQViewed);
		outState.putInt("NumTViewed", NumTViewed);
		super.onSaveInstanceState(outState);
	}
}
