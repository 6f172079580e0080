/*
 * Replays a recorded speaking test as a chat-like list: each question is spoken by the shared
 * text-to-speech engine and the matching recorded answer is played back, one after the other.
 * onCreate loads the test and its questions from the local database. startReplay, askNextQuestion
 * and playRecordedAnswer then drive each other through player and speech completion callbacks.
 * stopReplay ends that chain and sets ReplayStatus so the main button can resume or close. A
 * second player plays single answer bubbles tapped in the list, and a separate flow uploads the
 * answer files one by one (InitUpload, uploadNext, doUploadAnswer, DoneUpload), while banner and
 * interstitial ads respect a cooldown after an ad click.
 */
package com.welrelio.iespeakingV2;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welrelio.iespeaking2.GlobalVars;
import com.welrelio.iespeaking2.R;
import com.welrelio.modelv2.IEDatabaseHandler;
import com.welrelio.modelv2.IEQuestion;
import com.welrelio.modelv2.IETest;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class TestReviewDetailsActivity extends Activity {
	private Context context;
	/**
	 * responses holds the bubbles shown during replay and after Show Questions; messages is only
	 * used to build the adapter before the first setData call.
	 */
	private ArrayList<BubbleMessage> messages, responses;
	private MediaPlayer myplayer;
	/**
	 * Replay state read by the main button: 0 not started (startReplay then clears responses and
	 * rewinds), 1 replaying, 2 stopped part way and resumable, 3 every question has been asked, so
	 * the button closes the screen.
	 */
	private int ReplayStatus;
	private IEQuestion currentQuestion;
	private ListView listViewDetails;
	private TestReviewDetailsAdapter mAdapter;
	private String TestID;
	/**
	 * mTest carries the replay cursor (CurrentQuestionIndex); uploadTest is a second copy loaded
	 * in doUploadAnswers, so walking questions for upload does not move the replay cursor.
	 */
	private IETest mTest, uploadTest;
	private Button btnReplay, btnAnswer, btnUpload, closeButton, btnOnlineAnswer,
			btnShowQuestions, btnRecordRemindDialogClose;
	Dialog uploadDialog = null, userRegDialog = null, recordRemindDialog = null, TOUDialog = null;
	private ProgressBar progressBar;
	private TextView statusText;
	private IEQuestion currentUploadingQuestion;
	/**
	 * Server id for this upload, set by InitUpload; -1 means the init request failed and
	 * uploadNext reports a connection error instead of sending files.
	 */
	private int RemoteID = 0;
	/**
	 * rowReviewPlayer plays a single tapped bubble; infoPlayer is only prepared to read answer
	 * durations while building the question list.
	 */
	private MediaPlayer rowReviewPlayer = null, infoPlayer = null;
	/**
	 * Adapter position of the bubble rowReviewPlayer is playing, or -1 when none is playing.
	 */
	private int CurrentReviewingRow = -1;
	/**
	 * hasPaused is set when onPause cut a replay short, so onResume can offer resume, restart or
	 * exit.
	 */
	private boolean isReplaying = false, hasPaused = false ;
	private AdView adMob;
	private InterstitialAd interstitial;
	/**
	 * True when ads are bought off, during the cooldown after an ad click, and also while an
	 * interstitial load is waiting in requestNewAd.
	 */
	private boolean mNoAds = false;
	private Handler mHandler;
	/**
	 * Progress loop for the tapped bubble: started 500 ms after the row player is prepared, it
	 * pushes a percentage to the adapter and reposts itself while playback continues.
	 */
	private Runnable onEveryHalfSecond = new Runnable () {
		@Override
		public void run() {
			// also call the same runnable to call it at regular interval
			if (CurrentReviewingRow > 0) {
				if (listViewDetails != null) {
					int currentpos = rowReviewPlayer.getCurrentPosition();
					int total = rowReviewPlayer.getDuration();
					if (total > 0){
						// Integer percent of playback, e.g. position 3200 ms of 8000 ms gives 40;
						// clamped to 100 in case the position reads past the duration.
						int percentages = currentpos * 100 / total;
						if (percentages > 100) percentages = 100;
						mAdapter.setProgress(percentages, CurrentReviewingRow);
					}
				}
				// Not rescheduled once playback stops or completes, which is what ends the loop.
				if (rowReviewPlayer.isPlaying()){
					listViewDetails.postDelayed(this,500);
				}
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Ads are off if any of the three no-ad flags has been set.
        mNoAds = GlobalVars.gNoAdForCueCards || GlobalVars.gNoAdForTests ||GlobalVars.gNoAdForTopic1;
        // gLastTimeClickOnAd is written by clearAds; within gBetweenClicks milliseconds of that
        // click this screen shows no ads.
        long elapsedTime = System.currentTimeMillis() - GlobalVars.gLastTimeClickOnAd;
        if (elapsedTime < GlobalVars.gBetweenClicks){
            // Do not display any ad if it is too soon
            mNoAds = true;
        }
        // The no-ads layout is used in that case; adMob is null-checked later because of this
        // choice.
        if (mNoAds) {
			setContentView(R.layout.activity_test_review_details_noads);
		}
        else {
			setContentView(R.layout.activity_test_review_details);
		}
        GlobalVars.updateAppID();
		context = this;
		ReplayStatus = 0;

		// This controls the volume of the voice
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Pinning the current orientation keeps a rotation from recreating the activity in the
		// middle of a replay; onDestroy hands orientation back to the sensor.
		lockOrientation();

        // A saved id (from onSaveInstanceState) wins over the launching intent's extras.
        if (savedInstanceState != null) {
            TestID = savedInstanceState.getString("TestID");
        } else {
            Bundle extras = this.getIntent().getExtras();
            TestID = extras.getString("TestID");
        }

        // Null becomes empty, and with an empty id none of the setup below runs: no test is loaded
        // and no buttons are wired.
        if (TestID == null){
            TestID = "";
        }
		if (TestID.length() > 0){
			responses = new ArrayList<BubbleMessage>();
			IEDatabaseHandler db = new IEDatabaseHandler(this);
			mTest = db.getTest(TestID);
			// Questions are fetched separately from the test row and both reads finish before the
			// database is closed.
			mTest.Questions = db.getQuestionsOfTest(TestID);
			db.close();

			messages = new ArrayList<BubbleMessage>();
			mAdapter = new TestReviewDetailsAdapter(this, messages);
			// The adapter reports taps on a bubble's play control here, with the bubble and its
			// list position.
			mAdapter.addPlayRequestListener(new PlayRequestListener() {
				@Override
				public void PlayRequestEventReceived(PlayRequestEvent event) {
					BubbleMessage msg = event.bubble;
					int Pos = event.Pos;
					playOrStop(msg,Pos);
				}
			});

			listViewDetails = (ListView) findViewById(R.id.listViewTestReviewDetails);
			listViewDetails.setAdapter(mAdapter);
			listViewDetails.setDivider(null);

			btnShowQuestions = (Button) findViewById(R.id.buttonTestReviewDetailsShowQuestions);
			btnShowQuestions.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showQuestions();
				}
			});

			btnReplay = (Button) findViewById(R.id.buttonTestReviewDetailsStart);
			btnReplay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// After the last question has been asked the same button acts as Close,
					// showing an interstitial first when one is loaded.
					if (ReplayStatus == 3) {
						showInterstitials();
						finish();
					}
					else {
						if (!isReplaying) startReplay();
						else stopReplay();
					}
				}
			});

			btnAnswer = (Button) findViewById(R.id.buttonTestReviewDetailsAnswers);
			// Answers are offered only when the test has model answers or downloaded answers; the
			// same rule is applied again in stopReplay and updateNumSamples.
			if (!mTest.ModelAnswer && !mTest.hasDownloadedAnswers()) {
				btnAnswer.setEnabled(false);
				btnAnswer.setTextColor(Color.parseColor(GlobalVars.gDISABLETEXT_COLOR));
			} else {
				btnAnswer.setEnabled(true);
				btnAnswer.setTextColor(Color.parseColor(GlobalVars.gGREEN_COLOR));
			}
			btnAnswer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					btnAnswerHandler();
				}
			});


			TextView tvTestInfo = (TextView) findViewById(R.id.textViewTestReviewDetailsTestInfo);
			TextView tvTestID = (TextView) findViewById(R.id.textViewTestReviewDetailsTestID);
			SimpleDateFormat sdfDay = new SimpleDateFormat("EEE dd MMM", Locale.getDefault());
			SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm", Locale.getDefault());

			String sInfo = "";
			// If a time cannot be formatted the exception is swallowed and the text keeps whatever
			// had been built before it.
			try {
				sInfo += "Started on " + sdfDay.format(mTest.TestTime) + " at " + sdfTime.format(mTest.TestTime);
				sInfo += "\nEnded on " + sdfDay.format(mTest.TestEndTime) + " at " + sdfTime.format(mTest.TestEndTime);
			} catch (Exception e) {

			}
			tvTestID.setText(TestID);
			tvTestInfo.setText(sInfo);

			initActionBar();
			// Check for Volumn
			AudioManager aManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
			int vol = aManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			// A music-stream volume below 3 triggers two long toasts asking the user to raise it.
			if (vol < 3) {
				Toast.makeText(this, "Your volume is too LOW. You may not hear the quetions well", Toast.LENGTH_LONG)
						.show();
				Toast.makeText(this, "Please turn your phone's volume UP", Toast.LENGTH_LONG).show();
			}
			if (!mNoAds){
				// mHandler is only created when ads are on; requestNewAd needs it, and clearAds
				// and onDestroy check it for null.
				mHandler = new Handler();
				adMob = (AdView)findViewById(R.id.ad_testreview);
				if (adMob !=null) {
					AdRequest adRequest = new AdRequest.Builder().build();
					// Leaving the app through the banner counts as an ad click and starts the
					// no-ads cooldown.
					adMob.setAdListener(new AdListener() {
						@Override
						public void onAdLeftApplication() {
							clearAds();
						}
					}
					);
					adMob.loadAd(adRequest);
				}

				// Prepare an Interstitial Ad Listener
				interstitial = new InterstitialAd(this);
				interstitial.setAdUnitId(GlobalVars.myAdInterstitialID);
				// Set Ad Listener to use the callbacks below
				interstitial.setAdListener(new AdListener() {
					@Override
					public void onAdLeftApplication() {
						clearAds();
					}
					@Override
					public void onAdClosed() {
						// After an interstitial is dismissed the next one is loaded only after the
						// delay in requestNewAd.
						requestNewAd();
						super.onAdClosed();
					}
				});
				// The first interstitial load is delayed in the same way.
				requestNewAd();
			}

			btnOnlineAnswer = (Button) findViewById(R.id.buttonTestReviewDetailsOnlineAnswers);
			btnOnlineAnswer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					btnOnlineAnswerHandler();
				}
			});


			btnUpload = (Button) findViewById(R.id.buttonTestReviewDetailsUpload);
			btnUpload.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					btnUploadHandler();
				}
			});
			// Sets Upload and Online Answers from the stored upload state; the sample-answer
			// request that follows may enable the Answers button later, when the server replies.
			updateButtonsState();
			getTestsWithSampleAnswers();
		}

	}

	@Override
	protected void onPause() {
	    // A replay cannot go on in the background, so it is stopped and flagged for onResume.
	    if (isReplaying){
	        stopReplay();
			hasPaused = true;
        }
		if (!mNoAds && adMob !=null) {
			adMob.pause();
		}
		super.onPause();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// The engine is shared: another screen may have taken its listener meanwhile
		InitTTS();
		// Only a replay interrupted by onPause brings up the dialog; a normal resume does not.
		if (hasPaused){
			hasPaused = false;
			showDialogForActionOnResume();
		}
		if (!mNoAds && adMob !=null) {
			adMob.resume();
		}
	}
	/**
	 * Clears the bubbles and rewinds the test cursor to -1; ReplayStatus 1 makes startReplay skip
	 * its first-start branch, so the rewind done here is what takes effect.
	 */
	private void restartReview(){
		mAdapter.removeAllMessages();
		mTest.CurrentQuestionIndex = -1;
		ReplayStatus = 1;
		startReplay();
	}
	/**
	 * Pops trailing bubbles whose left flag is set, then removes one more bubble (the question
	 * being asked), and steps the cursor back one so askNextQuestion reaches that question again.
	 * The cursor is not moved below -1.
	 */
	private void resumeLastQuestion(){
		BubbleMessage msg;
		do {
			msg = mAdapter.getLastMessage();
			// An empty list ends the loop.
			if (msg == null) break;
			if (msg.left) mAdapter.removeLastMessage();
			else break;
		} while (true);
		mAdapter.removeLastMessage(); // this is the question
		if (mTest.CurrentQuestionIndex >=0) mTest.CurrentQuestionIndex--;
		ReplayStatus = 1;
		startReplay();
	}
	private void showDialogForActionOnResume(){
		// A new dialog is built on every resume after an interruption.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		// Setting Dialog Title
		alertDialog.setTitle("IE Speaking");
		// Setting Dialog Message
		alertDialog.setMessage("Review has been interrupted. What would you like to do now?");

		// on pressing positive button
		alertDialog.setPositiveButton("Resume", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				resumeLastQuestion();
			}
		});
		//on pressing negative button
		alertDialog.setNegativeButton("Exit Review", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		//on pressing neutral button
		alertDialog.setNeutralButton("Restart", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				restartReview();
			}
		});
		alertDialog.show();
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    // Save UI state changes to the savedInstanceState.
	    // This bundle will be passed to onCreate if the process is
	    // killed and restarted.
		outState.putString("TestID", TestID);

	    super.onSaveInstanceState(outState);
	}
	/**
	 * While the delayed load is pending, mNoAds stays true so showInterstitials shows nothing; the
	 * runnable clears it once loadAd is called. The delay grows by 120000 ms each time an
	 * interstitial is shown.
	 */
	private void requestNewAd() {
        mNoAds = true;
		mHandler.postDelayed(runnable, GlobalVars.MilliSecsBetweenAds1);
	}
	/**
	 * If loadAd throws, the exception is swallowed and mNoAds stays true, so no interstitial is
	 * shown from this screen afterwards.
	 */
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			try {
				AdRequest adRequest = new AdRequest.Builder().build();
				interstitial.loadAd(adRequest);
                mNoAds = false;
			}
			catch (Exception e){

            }
		}
	};

	/**
	 * Reset is required because the player is reused between rows. prepare is synchronous, and the
	 * progress loop starts from the prepared listener set up in playOrStop. Replay and Show
	 * Questions stay disabled until the completion listener or playOrStop enables them again. If
	 * the file is missing or unreadable (waveFileName may be ""), the row is cleared and no
	 * buttons are disabled.
	 */
	private void playBubble (BubbleMessage msg, int Pos) { // play the wave file in this bubble
		try {
			CurrentReviewingRow = Pos;
			rowReviewPlayer.reset();
			rowReviewPlayer.setDataSource(msg.waveFileName);

			rowReviewPlayer.prepare();
			rowReviewPlayer.start();
			mAdapter.setPlayingState(Pos);
			btnReplay.setEnabled(false);
			btnShowQuestions.setEnabled(false);
			btnReplay.setTextColor(Color.parseColor(GlobalVars.gDISABLETEXT_COLOR));
			btnShowQuestions.setTextColor(Color.parseColor(GlobalVars.gDISABLETEXT_COLOR));
		} catch (Exception e) {
			CurrentReviewingRow = -1;
			mAdapter.stopPlaying(Pos);
		}
		mAdapter.notifyDataSetChanged();
	}
	/**
	 * stop is called only while playing because the player throws IllegalStateException in other
	 * states; the buttons are enabled again by the callers, not here.
	 */
	private void stopBubble (BubbleMessage msg, int Pos){// stop playing the wave file in the bubble at Pos
		try {
			if (rowReviewPlayer.isPlaying()) rowReviewPlayer.stop();
		}
		catch (IllegalStateException e) {

		}
		mAdapter.stopPlaying(Pos);
		mAdapter.notifyDataSetChanged();
		CurrentReviewingRow = -1;
	}
	/**
	 * Creates the row player and its listeners once. Then there are three cases: nothing is
	 * playing, so play the tapped row; the tapped row is already playing, so stop it and enable
	 * the buttons again; another row is playing, so stop it and play the tapped one.
	 */
	private void playOrStop (BubbleMessage msg, int Pos) {
	    if (rowReviewPlayer == null){
	    	rowReviewPlayer = new MediaPlayer();
			rowReviewPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					// On natural completion the adapter row is reset and the buttons disabled by
					// playBubble are enabled again.
					mAdapter.stopPlaying(CurrentReviewingRow);
					mAdapter.notifyDataSetChanged();
					CurrentReviewingRow = -1;
					btnReplay.setEnabled(true);
					btnShowQuestions.setEnabled(true);
					btnReplay.setTextColor(Color.parseColor(GlobalVars.gGREEN_COLOR));
					btnShowQuestions.setTextColor(Color.parseColor(GlobalVars.gGREEN_COLOR));
				}
			});
			rowReviewPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mp) {
					mAdapter.setProgress(0, CurrentReviewingRow);
					listViewDetails.postDelayed(onEveryHalfSecond, 500);
				}
			});
        }
	    if (CurrentReviewingRow >= 0){ // we are playing something -- stop it first
	    	// A stale row index, for example after the list was rebuilt shorter, is dropped and
	    	// the tap is ignored.
	    	if (CurrentReviewingRow >= responses.size()) {
		    	CurrentReviewingRow = -1;
				return;
			}
	    	// Row positions are used directly as indexes into responses.
	    	BubbleMessage currentBubble = responses.get(CurrentReviewingRow);
			if (CurrentReviewingRow == Pos){ // we are playing and the user hits the button on the same Row
				stopBubble(currentBubble, Pos);
				btnReplay.setEnabled(true);
				btnShowQuestions.setEnabled(true);
				btnReplay.setTextColor(Color.parseColor(GlobalVars.gGREEN_COLOR));
				btnShowQuestions.setTextColor(Color.parseColor(GlobalVars.gGREEN_COLOR));
			} else {
				stopBubble (currentBubble,CurrentReviewingRow);
				playBubble(msg, Pos);
			}
		}
	    else { // not playing
			playBubble(msg, Pos);
	    }
	}
	/**
	 * Maps the current configuration plus the display rotation to a fixed orientation. For
	 * example, landscape at ROTATION_270 locks to reverse landscape. Before Gingerbread only plain
	 * portrait or landscape is used.
	 */
	@SuppressLint("InlinedApi")
	private void lockOrientation() {
		int currentOrientation = getResources().getConfiguration().orientation;
		switch (currentOrientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				int rotation = getWindowManager().getDefaultDisplay().getRotation();
				if (rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
			}
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				int rotation = getWindowManager().getDefaultDisplay().getRotation();
				if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_180) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
			}
			break;
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
	    switch(item.getItemId()) {
	        // The action bar's up arrow acts like back: an interstitial may be shown first, then
	        // the screen closes.
	        case android.R.id.home:
				showInterstitials();
		        this.finish(); // Closes the Activity and back to the previous activity
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
	    }

	    return result;
	}
	@SuppressLint("NewApi")
	private void initActionBar(){
		int sdkInt = Build.VERSION.SDK_INT;
		try {
			if (sdkInt >= Build.VERSION_CODES.HONEYCOMB) {
				ActionBar ac = getActionBar();
				if (ac != null) {
					ac.setDisplayHomeAsUpEnabled(true);
				}
			}
		} catch (Exception e){

		}
	}

	/**
	 * Posted to the main looper because it is reached from speech-engine and player callbacks that
	 * may not run on the UI thread. When andRemoveLastMessage is true, the new bubble replaces the
	 * last one. The list then scrolls to the bottom.
	 */
	private void addMessageToListView(final BubbleMessage message, final boolean andRemoveLastMessage){
		 Handler refresh = new Handler(Looper.getMainLooper());
		 refresh.post(new Runnable() {

		     public void run()
		     {
		    	 if (andRemoveLastMessage){
		    		 mAdapter.removeLastMessage();
		    	 }
		    	 mAdapter.add(message);
		    	 mAdapter.notifyDataSetChanged();
		    	 listViewDetails.setSelection(listViewDetails.getCount() - 1);
		     }
		 });

	}
	/**
	 * Disables Answers, Upload, Online Answers, Show Questions and row playback for the whole
	 * replay, then resumes from the last bubble or asks the first question.
	 */
	private void startReplay() {
		btnAnswer.setEnabled(false);
		btnAnswer.setTextColor(Color.parseColor(GlobalVars.gDISABLETEXT_COLOR));

		// Only a fresh start clears responses and rewinds the cursor; resume (status 2) and
		// restart keep them.
		if (ReplayStatus == 0) { // the first time, reset the list
			responses.clear();
			mTest.CurrentQuestionIndex = -1;
		}
		ReplayStatus = 1;
		isReplaying = true;
		updateButtonsState(); // disable Upload and OnlineAnswers buttons
		// A new player is made for each replay because stopReplay releases it; each finished
		// answer triggers the next question.
		if (myplayer == null) {
			myplayer = new MediaPlayer();
			myplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					askNextQuestion();
				}
			});

		}
		mAdapter.setPlayRowAllowed(false);
		btnShowQuestions.setEnabled(false); // prevent user to click on the Show Questions
		btnShowQuestions.setTextColor(Color.parseColor(GlobalVars.gDISABLETEXT_COLOR));
		btnReplay.setText("Stop");
		// The adapter is pointed at responses, so bubbles added during replay extend this list.
		mAdapter.setData(responses);
		int size = responses.size();
		if (size > 0) { // a bubble message
			BubbleMessage msg = responses.get(size-1);
			// In this file MaxAllowed is set only by askNextQuestion, on question bubbles, to the
			// question's answer time. So a non-zero value on the last bubble means that question's
			// recording still needs playing; otherwise the next question is asked.
			if (msg.MaxAllowed == 0){ // most likely, this message is a question
				askNextQuestion();
			}
			else {// this message is an answer
				playRecordedAnswer();
			}
		} else askNextQuestion();
	}

	private void stopReplay() {
		// Cleared first so speech callbacks and the 500 ms timer that are still pending ignore
		// later events.
		isReplaying = false;
		if (myplayer != null) {
			try {
				if (myplayer.isPlaying()) {
					myplayer.stop();
				}
				// Reset and release free the player; it is set to null, so startReplay builds a
				// new one.
				myplayer.reset();
				myplayer.release();
			}
			catch (IllegalStateException e) {

			}
		}
		myplayer = null;
		if (GlobalVars.gTTS != null)
			try {
				GlobalVars.gTTS.stop();

			}
			catch (Exception e) {

			}
		// UI changes are posted to the main thread because this also runs from playback and speech
		// callbacks.
		Handler refresh = new Handler(Looper.getMainLooper());
		refresh.post(new Runnable() {

			public void run()
			{
				// A null currentQuestion means nextQuestion ran out, so the replay is finished
				// (3); otherwise it is paused and resumable (2).
				if (currentQuestion == null) {
					btnReplay.setText("Close");
					ReplayStatus = 3;
					showInterstitials();
				}
				else {
					ReplayStatus = 2;
					btnReplay.setText("Resume");
				}
				if (!mTest.ModelAnswer && !mTest.hasDownloadedAnswers()) {
					btnAnswer.setEnabled(false);
					btnAnswer.setTextColor(Color.parseColor(GlobalVars.gDISABLETEXT_COLOR));
				} else {
					btnAnswer.setEnabled(true);
					btnAnswer.setTextColor(Color.parseColor(GlobalVars.gGREEN_COLOR));
				}

				btnShowQuestions.setEnabled(true); // allow user to click on the Show Questions
				btnShowQuestions.setTextColor(Color.parseColor(GlobalVars.gGREEN_COLOR));

				mAdapter.setPlayRowAllowed(true);
				mAdapter.notifyDataSetChanged();
				updateButtonsState();
			}
		});

	}

	/**
	 * Runs on an AsyncTask worker thread. For each question it adds a question bubble and, where
	 * an answer was expected, an answer bubble showing the recording's length in seconds. List and
	 * button updates are then posted to the main thread.
	 */
	private void loadQuestionsWithResponses() {
		responses.clear();
	    for (int i = 0; i < mTest.Questions.size(); i++){
	    	IEQuestion q = mTest.Questions.get(i);
			try {
				BubbleMessage msg = new BubbleMessage(false, q.DecryptedQuestionText);
				responses.add(msg);
				// Questions with no answer time, and Section 2 entries with exactly 60 seconds,
				// get no answer bubble; e.g. a Section 2 question with 120 seconds does get one.
				// The speech callbacks use the same exclusion.
				if (q.MaxTimeAllowed != 0 && !(q.Section == 2 && q.MaxTimeAllowed == 60)) {
					try {
						// Calculate the duration of the wave file
						try {
							if (infoPlayer == null) {
								infoPlayer = new MediaPlayer();
							}
							infoPlayer.reset();
							infoPlayer.setDataSource(q.getWaveFilePath4Test());
							infoPlayer.prepare();
							String duration;
							// Whole seconds, truncated: a 45300 ms recording shows "[Response:
							// 45s]", and anything under 1000 ms is shown as not answered.
							int nSecs = infoPlayer.getDuration()/1000;
							if (nSecs <= 0) duration = "[You did not response]";
							else duration = "[Response: "+ String.valueOf(nSecs) + "s]";
							BubbleMessage msgRe = new BubbleMessage(true, duration);
							msgRe.waveFileName = q.getWaveFilePath4Test();
							responses.add(msgRe);
						}
						catch (IllegalStateException e){

						}
					} catch (IOException e) { // not played, no wave file recorded?
						String duration = "[You did not response]";
						BubbleMessage msgRe = new BubbleMessage(true, duration);
						msgRe.waveFileName = "";
						responses.add(msgRe);
					}

				}
			}
			catch (Exception e) {

			}
	    }
		Handler refresh = new Handler(Looper.getMainLooper());
		refresh.post(new Runnable() {

			public void run()
			{
				mAdapter.setPlayRowAllowed(true);
			    mAdapter.setData(responses);
			    btnReplay.setText("Start");
			    // Back to status 0, so the next Start clears this list and replays from the first
			    // question.
			    ReplayStatus = 0;
				btnShowQuestions.setEnabled(true); // allow user to click on the Show Questions
				btnShowQuestions.setTextColor(Color.parseColor(GlobalVars.gGREEN_COLOR));
			}
		});
	}

	/**
	 * Shared between onPreExecute and onPostExecute of the loading task.
	 */
	private ProgressDialog pd = null;
	private void showQuestions(){
		// The list is emptied at once and Show Questions stays disabled until the worker's posted
		// update enables it again.
		mAdapter.removeAllMessages();
		btnShowQuestions.setEnabled(false); // prevent user to click on the Show Questions, will be re-allowed after loadQuestionsWithResponses finishes
		btnShowQuestions.setTextColor(Color.parseColor(GlobalVars.gDISABLETEXT_COLOR));
		AsyncTask<Void, Void, Void> task =  new AsyncTask<Void, Void, Void>(){
			@Override
			protected void onPreExecute(){
				pd = new ProgressDialog(context);
				pd.setTitle("IE Speaking");
				pd.setMessage("Loading...");
				pd.setCancelable(false);
				pd.setIndeterminate(true);
				pd.show();
			}
			protected Void doInBackground(Void... args){
				loadQuestionsWithResponses();
				return null;
			}
			protected void onPostExecute(Void result){
				if (pd != null){
					pd.dismiss();
				}
			}

		};
		task.execute((Void[])null);
	}
	@SuppressLint("NewApi")
	private void InitTTS(){
		if (GlobalVars.gTTS != null){
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 ){
				GlobalVars.gTTS.setOnUtteranceProgressListener(new UtteranceProgressListener() {
					@Override
					public void onStart(String utteranceId) {

					}
					@Override
					public void onError(String utteranceId) {
						if (isReplaying){
							String sID = String.valueOf(currentQuestion.ID);
							if (utteranceId.equalsIgnoreCase(sID)){
								// Section 2 at 60 seconds has no recording, so speech goes
								// straight to the next question; another question with time above
								// 0 plays its recording; zero time goes straight to the next
								// question.
								if (currentQuestion.Section == 2 && currentQuestion.MaxTimeAllowed == 60){
									askNextQuestion();
								}
								else {
									if (currentQuestion.MaxTimeAllowed > 0) {
										playRecordedAnswer();
									} else {
										askNextQuestion();
									}
								}
							}
						}
					}
					@Override
					public void onDone(String utteranceId) {
						if (isReplaying){
							String sID = String.valueOf(currentQuestion.ID);
							if (utteranceId.equalsIgnoreCase(sID)){
								if (currentQuestion.Section == 2 && currentQuestion.MaxTimeAllowed == 60){
									askNextQuestion();
								}
								else {
									if (currentQuestion.MaxTimeAllowed > 0) {
										playRecordedAnswer();
									} else {
										askNextQuestion();
									}
								}
							}
						}
					}
				});
			}
			else{
				// Before API 15 only a completion callback is available, so errors do not advance
				// the replay here.
				GlobalVars.gTTS.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
					@Override
					public void onUtteranceCompleted(String utteranceId) {
						if (isReplaying){
							String sID = String.valueOf(currentQuestion.ID);
							if (utteranceId.equalsIgnoreCase(sID)){
								if (currentQuestion.Section == 2 && currentQuestion.MaxTimeAllowed == 60){
									askNextQuestion();
								}
								else {
									if (currentQuestion.MaxTimeAllowed > 0) {
										playRecordedAnswer();
									} else {
										askNextQuestion();
									}
								}
							}
						}
					}
				});
			}
		}
	}

	/**
	 * Prepares synchronously to read the duration for the bubble, adds the bubble, then starts
	 * playback; the player's completion listener asks the next question. Any failure, such as a
	 * missing recording, skips straight to the next question.
	 */
	private void playRecordedAnswer(){
		try {
			BubbleMessage msg;
			myplayer.reset();
			myplayer.setDataSource(currentQuestion.getWaveFilePath4Test());
			myplayer.prepare();
			int nSecs = myplayer.getDuration()/1000;
			String duration = "[Response: "+ String.valueOf(nSecs) + "s]";
			msg = new BubbleMessage(true, duration);
			msg.waveFileName = currentQuestion.getWaveFilePath4Test();
			addMessageToListView(msg, false);
			myplayer.start();
		} catch (Exception e) {
			askNextQuestion();
		}

	}
	/**
	 * Advances the test cursor. When no question is left the replay is stopped, which leaves it in
	 * the finished state.
	 */
	private void askNextQuestion() {

		currentQuestion = mTest.nextQuestion();
		if (currentQuestion == null) {
			stopReplay();
		}
		else {
			try {
				BubbleMessage msg;
				msg = new BubbleMessage(false, currentQuestion.DecryptedQuestionText);
				msg.MaxAllowed = currentQuestion.MaxTimeAllowed;
				addMessageToListView(msg, false);
				@SuppressWarnings("deprecation")
				HashMap<String, String> myHashRender = new HashMap<String, String>();
				myHashRender.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, String.valueOf(currentQuestion.ID));
				if (GlobalVars.gTTS != null){
					// QUEUE_FLUSH drops anything the engine had queued before, so only this
					// question is spoken.
					GlobalVars.gTTS.speak(currentQuestion.DecryptedQuestionText, TextToSpeech.QUEUE_FLUSH, myHashRender);
				}
				else {
					// Without a speech engine, a question with answer time goes straight to its
					// recording; any other waits 500 ms on a Timer thread and moves on only if the
					// replay is still running.
					if (currentQuestion.MaxTimeAllowed > 0) {
						playRecordedAnswer();
					} else {
						Timer timerSleep = new Timer();
						timerSleep.schedule(new TimerTask() {
							@Override
							public void run() {
								if (isReplaying) askNextQuestion();
							}
						}, 500); // Set how long before to start calling the TimerTask (in milliseconds)
					}
				}
			} catch (Exception e){

			}
	    }

	}
	@Override
	protected void onDestroy() {
		stopReplay();
		try {
			if (rowReviewPlayer != null) {
				if (rowReviewPlayer.isPlaying()) {
					rowReviewPlayer.stop();
				}
				rowReviewPlayer.release();
			}
			if (infoPlayer != null) infoPlayer.release();
		}
		catch (Exception e) {

		}
        try {
            if (mHandler != null){
                mHandler.removeCallbacks(runnable);
            }
        }
        catch (Exception e) {

        }

        // mNoAds is also true while an interstitial is pending, so the banner is checked itself.
        if (adMob!=null) {
			adMob.destroy();
		}
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

		super.onDestroy();
	}

	/**
	 * Called when an ad sends the user out of the app: it records the click time for the cooldown
	 * checked in onCreate, turns ads off, cancels a pending interstitial load and removes the
	 * banner.
	 */
	private void clearAds() {
        GlobalVars.gLastTimeClickOnAd = System.currentTimeMillis(); // remember the last time user clicks on an Ad
        mNoAds = true;
        // A pending interstitial load would turn ads back on.
        if (mHandler != null) mHandler.removeCallbacks(runnable);
        if (adMob != null) {
            try {
                adMob.destroy();
                adMob.setVisibility(View.GONE);
            }
            catch (Exception e){

            }
        }
    }
	/**
	 * Shows an interstitial only when ads are on and one is loaded. Each showing adds two minutes
	 * to the global delay, e.g. a 60000 ms delay becomes 180000 ms before the next load.
	 */
	private void showInterstitials(){
		if (!mNoAds){

			try {
				if (interstitial != null && interstitial.isLoaded()) {
					GlobalVars.MilliSecsBetweenAds1 += 120000;
					interstitial.show();
				}
			}
			catch (Exception e){

			}
		}
	}
	@Override
	public void onBackPressed() {
		showInterstitials();
		// An interstitial may be shown first, then the back press closes the screen.
		super.onBackPressed();
	}
	/**
	 * Stores that the disclaimer has been acknowledged, so later taps skip it, then opens the
	 * sample answers.
	 */
	private void onCloseDisclaim(boolean notshowagain){
		IEDatabaseHandler db = new IEDatabaseHandler(this);
		db.updateModelAnswerDisclaim(); // set this so the Disclaim does not show the next time
		db.close();
		showAnswers();
	}
	private void btnAnswerHandler(){
		IEDatabaseHandler db = new IEDatabaseHandler(this);
		// 0 from the database means the disclaimer has not been acknowledged and must be shown
		// first.
		int needNotShow = db.NeedNotShowModelAnswerDisclaim();
		db.close();
		if (needNotShow == 0) {
			final Dialog d = new Dialog(this);
			d.requestWindowFeature(Window.FEATURE_NO_TITLE);
			d.setContentView(R.layout.dialog_answer_disclaim);

			Button dialogOK = (Button) d.findViewById(R.id.buttonDisclaimOK);
			CheckBox chkDoNotShow = (CheckBox) d.findViewById(R.id.checkBoxDisclaimGotIt);
			// Ticking the checkbox closes the disclaimer and opens the answers, just as OK does.
			chkDoNotShow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onCloseDisclaim(true);
					d.dismiss();
				}
			});
			dialogOK.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onCloseDisclaim(false);
					d.dismiss();
				}
			});
			d.show();

		}
		else {
			showAnswers();
		}

	}

	/**
	 * Opens the sample-answer screen for this test, passing its id under the same "TestID" key
	 * this screen reads.
	 */
	private void showAnswers(){
		Intent intent = new Intent(this,SampleTestActivity.class);

		Bundle mBundle = new Bundle();
		mBundle.putString("TestID", mTest.TestID);
		// Put Bundle into Intent
		intent.putExtras(mBundle);
		startActivity(intent);
	}

	private void btnOnlineAnswerHandler(){
		// Online answers open once this test is uploaded, or once the server has allowed viewing
		// without upload (status -2 or -4 in InitUpload); otherwise a reminder offers to upload.
		if (mTest.hasUploaded() || GlobalVars.gCanViewWithoutUpload){
			showReviewsForTest(mTest);
		}
		else {
			showUploadRemindDialog();
		}

	}

	/**
	 * A chain of gates: a user name is required, then the terms of use, then a completed test. The
	 * name and terms dialogs call back into this handler on success, so the user moves on to the
	 * next gate.
	 */
	private void btnUploadHandler(){
		if (GlobalVars.gUserName.trim().length() == 0){
			showUserRegDialog();
		}else if (!GlobalVars.gHasShownTOU){
			showTOU();
		}
		else if (mTest.hasDone()){
			showUploadDialog();
		}
		else {
			// The reminder dialog is built once and reused.
			if (recordRemindDialog == null) {
				recordRemindDialog = new Dialog(this);
				recordRemindDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				recordRemindDialog.setContentView(R.layout.dialog_record_remind);
				recordRemindDialog.setCancelable(false);
				btnRecordRemindDialogClose = (Button) recordRemindDialog.findViewById(R.id.buttonDialogRecordRemindClose);
				btnRecordRemindDialogClose.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						recordRemindDialog.dismiss();
					}
				});
			}
			recordRemindDialog.show();

		}
	}

	/**
	 * The dialog is built once; on each showing, its status and progress are cleared and Close is
	 * hidden until the upload finishes or fails.
	 */
	private void showUploadDialog(){
		if (mTest.hasUploaded()) {
			// already uploaded, nothing to send
			updateButtonsState();
		}
		else {
			if (uploadDialog == null) {
				uploadDialog = new Dialog(this);
				uploadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				uploadDialog.setContentView(R.layout.dialog_upload_answer);
				uploadDialog.setCancelable(false);
				closeButton = (Button) uploadDialog.findViewById(R.id.buttonDialogUploadAnswerClose);
				closeButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						uploadDialog.dismiss();
					}
				});

				progressBar = (ProgressBar) uploadDialog.findViewById(R.id.progressDialogUploadAnswer);
				progressBar.setMax(100);
				statusText = (TextView) uploadDialog.findViewById(R.id.textViewDialogUploadStatus);
			}
			closeButton.setVisibility(View.GONE);
			statusText.setText("");
			progressBar.setProgress(0);
			uploadDialog.show();
			doUploadAnswers();
		}
	}
	private void showUserRegDialog(){
		if (userRegDialog == null) {
			userRegDialog = new Dialog(this);
			userRegDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			userRegDialog.setContentView(R.layout.dialog_user_registration);
			userRegDialog.setCancelable(false);

			Button dialogCancel = (Button) userRegDialog.findViewById(R.id.buttonUserRegistrationCancel);
			dialogCancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					userRegDialog.dismiss();
				}
			});
			Button dialogOK = (Button) userRegDialog.findViewById(R.id.buttonUserRegistrationOK);
			final EditText txtUserName = (EditText) userRegDialog.findViewById(R.id.editTextUserRegistrationName);
			final TextView txtStatus = (TextView) userRegDialog.findViewById(R.id.textViewUserRegistrationStatus);
			txtUserName.requestFocus(); // show soft keyboard on startup
			dialogOK.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// On success the dialog closes and the upload chain is re-entered, now past
					// the name gate.
					if (createUserName(txtUserName.getText().toString().trim())){
						userRegDialog.dismiss();
						btnUploadHandler();
					}
					else {
						txtStatus.setTextColor(Color.RED);
						txtStatus.setText("Please enter a valid name");
					}


				}
			});
			userRegDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}
		userRegDialog.show();
	}

	/**
	 * Accepts only letters, digits and spaces, with a length strictly between MIN_NAME_LENGTH and
	 * MAX_NAME_LENGTH. The stored user name is the display name plus "_" plus the current
	 * milliseconds, e.g. "Test User" at 1700000000000 becomes "Test User_1700000000000". Globals
	 * are set only if the database insert succeeds.
	 */
	private boolean createUserName(String fullName){
		boolean created = false;
		if (!fullName.isEmpty()){
			String displayName = fullName.trim();
			if (displayName.matches("[A-Za-z0-9 ]+") && displayName.length() < GlobalVars.MAX_NAME_LENGTH && displayName.length() > GlobalVars.MIN_NAME_LENGTH) {
				long Tag = System.currentTimeMillis();
				String userName = displayName + "_" + String.valueOf(Tag);
				IEDatabaseHandler db = new IEDatabaseHandler(this);
				created = db.createUser(displayName, String.valueOf(Tag), userName);
				db.close();
				if (created) {
					GlobalVars.gUserTag = String.valueOf(Tag);
					GlobalVars.gUserName = userName;
					GlobalVars.gUserDisplayName = displayName;
				}
			}
		}
		return created;
	}
	/**
	 * Sends answers one at a time: it is called after init and again after each successful file
	 * upload. It walks uploadTest until it finds a question with a recording file, or reaches the
	 * end and calls DoneUpload.
	 */
	private void uploadNext(){
		if (RemoteID >= 0) {
			boolean OK2Upload = false;
			while (true) {
				currentUploadingQuestion = uploadTest.nextQuestion();
				if (currentUploadingQuestion == null) {
					OK2Upload = false;
					DoneUpload();
					break;
				}

				File myFile = new File(currentUploadingQuestion.getWaveFilePath4Test());
				if (myFile.exists()) {
					OK2Upload = true;
					break;
				}
				else {
					// A missing file is skipped for Section 2 or for questions with no answer
					// time; any other question with a missing file stops the upload with an error.
					if (currentUploadingQuestion.MaxTimeAllowed > 0 && currentUploadingQuestion.Section != 2) {
						// normal questions if have wave file size MaxTimeAllowed > 0 then user must answer, otherwise there is an error
						OK2Upload = false;
						// give errors and stop uploading
						statusText.setText("Error uploading: your test has not recorded properly!");
						closeButton.setVisibility(View.VISIBLE);
						break;
					}
				}
			}
			if (OK2Upload){
				doUploadAnswer(currentUploadingQuestion);
			}
		} else {
			statusText.setText("Unable to connect to IE Home Server");
			closeButton.setVisibility(View.VISIBLE);
		}
	}
	private void doUploadAnswers() {
		// Loads a fresh copy of the test so the upload cursor starts at -1 on its own, and resets
		// RemoteID until the server returns an id.
		if (TestID.length() > 0) {
			closeButton.setVisibility(View.GONE);
			IEDatabaseHandler db = new IEDatabaseHandler(this);
			uploadTest = db.getTest(TestID);
			uploadTest.Questions = db.getQuestionsOfTest(TestID);
			db.close();
			uploadTest.CurrentQuestionIndex = -1;
			RemoteID = -1;
			InitUpload();
		}
	}
	/**
	 * Tells the server every answer has been sent. A Status of 0 marks the test uploaded locally,
	 * closes the dialog and turns the Upload button into "Shared"; any other reply leaves the
	 * error shown with Close visible.
	 */
	private void DoneUpload() {
		statusText.setText("Finishing...");
		progressBar.setProgress(0);
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("testid", RemoteID);
		client.post(GlobalVars.gUploadTestDoneURL, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				int Status;
				try {
					Status = response.getInt("Status");
					if (Status == 0){
						uploadTest.uploadFinished();

						uploadDialog.dismiss();
						updateButtonsState();
					}
					else {
						Error();
					}
				} catch (JSONException e) {
					Error();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				Error();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String s, Throwable throwable) {
				Error();
			}
		});

	}
	/**
	 * Registers the upload with the server and receives the remote id used in each file request. A
	 * negative Status shows the server's own text and stops.
	 */
	private void InitUpload() {
		statusText.setText("Start sending data...");
		progressBar.setProgress(0);
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("username", GlobalVars.gUserName);
		params.put("testid", TestID);
		params.put ("a", GlobalVars.gAppID);
		client.post(GlobalVars.gInitUploadTestURL, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				int Status;
				String StatusText;
				try {
					Status = response.getInt("Status");
					StatusText = response.getString("StatusText");
					if (Status < 0){ // cannot upload for some reasons

					    // These two statuses still let the user view online answers without
					    // uploading.
					    if (Status == -2 || Status == -4){
					        GlobalVars.gCanViewWithoutUpload = true;
                        }
						statusText.setText(StatusText);
						closeButton.setVisibility(View.VISIBLE);
						return;
					}
					RemoteID = response.getInt("Id");
				} catch (JSONException e1) {
					// A reply without Status or Id leaves RemoteID at -1, so uploadNext reports
					// that the server could not be reached.
					RemoteID = -1;
				}
				uploadNext();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				statusText.setText("Aw, SNAP! Something went wrong connection with IE Server");
				closeButton.setVisibility(View.VISIBLE);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String s, Throwable throwable) {
				statusText.setText("Aw, SNAP! Something went wrong connecting to IE Server");
				closeButton.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Sends one recording with the remote id, question id and user name. Files over 10,000,000
	 * bytes stop the whole upload with Close shown; a successful reply moves on to the next
	 * question.
	 */
	private void doUploadAnswer(final IEQuestion question) {
		RequestParams params  = new RequestParams();
		File myFile = new File(question.getWaveFilePath4Test());
		if (myFile.length() > 10000000L){
			// File too big
			if (uploadDialog != null){
				statusText.setText("Aw, SNAP! File too big to upload");
				closeButton.setVisibility(View.VISIBLE);
			}
		}
		else {
			progressBar.setProgress(0);
			statusText.setText("Uploading question " + String.valueOf(question.ID));
			try {
				params.put("answer", myFile);
			} catch (IOException e1) {

			}
			AsyncHttpClient client = new AsyncHttpClient();
			params.put("id", RemoteID);
			params.put("QuestionID", String.valueOf(question.ID));
			params.put("username", GlobalVars.gUserName);
			client.post(GlobalVars.gUploadTestURL, params, new JsonHttpResponseHandler() {
				@Override
				public void onProgress(long bytesWritten, long totalSize) {
					if (progressBar != null) {
						// For example, 2,500,000 of 5,000,000 bytes gives 50; the result is
						// clamped to 0 to 100 for the progress bar.
						long percentage = bytesWritten * 100 / totalSize;
						if (percentage > 100) percentage = 100;
						if (percentage < 0) percentage = 0;
						progressBar.setProgress((int) percentage);
						String status = "Uploading " + String.valueOf(question.ID) + "...(" + String.valueOf(bytesWritten) + "/" + String.valueOf(totalSize) + ")";
						statusText.setText(status);
					}
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					// Stays -1 when the reply has no Status, which is treated as a failure.
					int Status = -1;
					try {
						Status = response.getInt("Status");
					} catch (JSONException e1) {

					}
					if (Status == 0) {
						String status = "Answer uploaded successfully";
						statusText.setText(status);
						uploadNext();
					} else {
						Error();
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					Error();
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, String s, Throwable throwable) {
					Error();
				}
			});
		}

	}
	/**
	 * Shared failure path for the upload requests: a generic message, and Close is shown so the
	 * user can leave the dialog.
	 */
	private void Error(){
		statusText.setText("Aw, SNAP! Something went wrong");
		closeButton.setVisibility(View.VISIBLE);
	}
	Dialog uploadRemindDialog = null;
	/**
	 * Built once; "Now" closes it and enters the upload chain, "Later" just closes it.
	 */
	private void showUploadRemindDialog(){
		if (uploadRemindDialog == null) {
			uploadRemindDialog = new Dialog(this);
			uploadRemindDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			uploadRemindDialog.setContentView(R.layout.dialog_upload_remind);
			uploadRemindDialog.setCancelable(false);

			Button dialogCancel = (Button) uploadRemindDialog.findViewById(R.id.buttonUploadRemindLater);
			dialogCancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					uploadRemindDialog.dismiss();
				}
			});
			Button dialogOK = (Button) uploadRemindDialog.findViewById(R.id.buttonUploadRemindNow);
			dialogOK.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					uploadRemindDialog.dismiss();
					btnUploadHandler();
				}
			});
		}
		uploadRemindDialog.show();
	}
	/**
	 * Opens the online reviews screen for the test, keyed by its id under "TestID".
	 */
	private void showReviewsForTest(IETest test){
		Intent intent = new Intent(this,OnlineTestReviewActivity.class);

		Bundle mBundle = new Bundle();
		mBundle.putString("TestID", test.TestID);
		// Put Bundle into Intent
		intent.putExtras(mBundle);
		startActivity(intent);
	}
	/**
	 * During a replay, Upload and Online Answers are disabled. Otherwise both are enabled and
	 * colored: green when uploaded; yellow Upload with Online Answers green only if viewing
	 * without upload is allowed.
	 */
	private void updateButtonsState(){
		if (isReplaying) { // disable buttons
			btnUpload.setEnabled(false);
			btnOnlineAnswer.setEnabled(false);
			btnUpload.setTextColor(Color.parseColor(GlobalVars.gDISABLETEXT_COLOR));
			btnOnlineAnswer.setTextColor(Color.parseColor(GlobalVars.gDISABLETEXT_COLOR));
		}
		else { // enable buttons
			btnUpload.setEnabled(true);
			btnOnlineAnswer.setEnabled(true);
			if (mTest.hasUploaded()) {
				btnUpload.setText("Shared");
				btnUpload.setTextColor(Color.parseColor(GlobalVars.gGREEN_COLOR));
				btnOnlineAnswer.setTextColor(Color.parseColor(GlobalVars.gGREEN_COLOR));
			}
			else {
				btnUpload.setText("Share your Answers");
				btnUpload.setTextColor(Color.parseColor(GlobalVars.gYELLOW_COLOR));
				if (GlobalVars.gCanViewWithoutUpload)
					btnOnlineAnswer.setTextColor(Color.parseColor(GlobalVars.gGREEN_COLOR));
				else
					btnOnlineAnswer.setTextColor(Color.parseColor(GlobalVars.gYELLOW_COLOR));
			}

		}
	}

	/**
	 * Built once; accepting stores the agreement and re-enters the upload chain at the next gate.
	 */
	private void showTOU(){
		if (TOUDialog == null) {
			TOUDialog = new Dialog(this);
			TOUDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			TOUDialog.setContentView(R.layout.dialog_upload_termsofuse);
			TOUDialog.setCancelable(false);

			Button dialogCancel = (Button) TOUDialog.findViewById(R.id.buttonTermsOfUseCancel);
			dialogCancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					TOUDialog.dismiss();
				}
			});
			Button dialogOK = (Button) TOUDialog.findViewById(R.id.buttonTermsOfUseOK);
			dialogOK.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					TOUDialog.dismiss();
					TOUAgreed();
					btnUploadHandler();
				}
			});
		}
		TOUDialog.show();
	}

	/**
	 * Sets the global flag for this session and stores the agreement in the database.
	 */
	private void TOUAgreed(){
	    GlobalVars.gHasShownTOU = true;
		IEDatabaseHandler db = new IEDatabaseHandler(this);
		db.TOUAgreed();
		db.close();
	}
	/**
	 * The server list is comma separated. The local id has all whitespace removed, and each entry
	 * is trimmed and compared ignoring case, so "T1, t2" matches a test with id "T 2". A match
	 * only sets ModelAnswer to true; an empty list just re-applies the existing flags to the
	 * Answers button.
	 */
	private void updateNumSamples(String testlist){
		String id = mTest.TestID.replaceAll("\\s","");
		String[] ids = testlist.split(",");

		for (String test:ids){
			if (test.trim().equalsIgnoreCase(id)){
				mTest.ModelAnswer = true;
				break;
			}
		}

		if (!mTest.ModelAnswer && !mTest.hasDownloadedAnswers()) {
			btnAnswer.setEnabled(false);
			btnAnswer.setTextColor(Color.parseColor(GlobalVars.gDISABLETEXT_COLOR));
		} else {
			btnAnswer.setEnabled(true);
			btnAnswer.setTextColor(Color.parseColor(GlobalVars.gGREEN_COLOR));
		}
	}
	/**
	 * Asks the server which tests have sample answers. Success, a malformed reply and failure all
	 * end in updateNumSamples, so the Answers button is always re-evaluated.
	 */
	private void getTestsWithSampleAnswers(){
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put ("username", GlobalVars.gUserName);
		params.put ("a", GlobalVars.gAppID);
		client.post(GlobalVars.gGetTestsWithSamplesURL, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				String testlist;
				try {
					testlist = response.getString("TestList");
					updateNumSamples(testlist);
				} catch (JSONException e) {
					updateNumSamples("");
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				updateNumSamples("");
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, String s, Throwable throwable) {
				updateNumSamples("");
			}
		});

	}
}
