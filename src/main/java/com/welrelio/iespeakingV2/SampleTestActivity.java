/*
 * Shows the sample answers of one test, whose ID comes from saved state or the launching intent,
 * as a chat-like list of question and answer bubbles. If the answer files are not yet on the
 * device, a Download button walks the test's questions one at a time, fetching an audio file and
 * then a text file for each, with every step started from the previous HTTP callback. Replay walks
 * the same questions through the test's shared cursor: each question is added as a bubble and
 * spoken by the global speech engine, whose listener then plays the stored answer, and that
 * answer's completion asks the next question until none are left. A tapped row plays a single
 * answer through a second player. Banner and interstitial ads appear unless ad-free flags or a
 * recent ad click turn them off.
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
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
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
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;

public class SampleTestActivity  extends Activity {
	/**
	 * Loaded in onCreate; its CurrentQuestionIndex is the cursor that replay and download both
	 * advance with nextQuestion, and both rewind it to -1 before starting.
	 */
	private IETest mTest;
	/**
	 * Empty list the adapter is built with; setData later switches the adapter to responses.
	 */
	private ArrayList< BubbleMessage> messages;
	/**
	 * Question and answer bubbles for the adapter; filled by loadQuestionsWithResponses and
	 * cleared when a replay starts fresh. playOrStop indexes it by row position.
	 */
	private ArrayList< BubbleMessage> responses;
	private Button btnClose, btnShowQuestions, btnReplay;
	private TestReviewDetailsAdapter mAdapter;
	private ListView listViewDetails;
	private AdView adMob;
	private ProgressDialog pd;
	private Context context;
	/**
	 * Plays one tapped row; created on the first tap and kept separate from myplayer so row
	 * playback does not disturb the replay chain. Released in onDestroy.
	 */
	private MediaPlayer rowReviewPlayer = null;
	/**
	 * Row now playing in rowReviewPlayer, or -1 when no row plays.
	 */
	private int CurrentReviewingRow = -1;
	/**
	 * Read by speech callbacks and timer tasks, so work they deliver after stopReplay does
	 * nothing.
	 */
	private boolean isReplaying = false;
	/**
	 * Replay player; startReplay creates it and stopReplay releases it and sets it back to null.
	 */
	private MediaPlayer myplayer = null;
	/**
	 * Set by nextQuestion in both replay and download; a null after replay means the test reached
	 * its end.
	 */
	private IEQuestion currentQuestion;
	/**
	 * Status 0 makes the next startReplay clear responses and rewind; status 3 makes the Replay
	 * button finish the activity.
	 */
	private int ReplayStatus = 0; // 0: New, 1: replaying, 2: paused, 3: closed
	private String TestID = "";
	/**
	 * Set when onPause cut a replay short, so onResume can offer resume, restart or exit.
	 */
	private boolean hasPaused = false;
	
	
	// ads 
	private Handler adHandler;
	/**
	 * Created only when ads are on; its listener schedules the next load each time it is closed.
	 */
	private InterstitialAd interstitial;
	/**
	 * Created on the main thread; work arriving from speech, timer and background threads is
	 * posted through it to touch views.
	 */
	private Handler GUIHandler;
	/**
	 * Counts row playbacks while ads are on; the 4th and 12th trigger an interstitial load, and
	 * after the 21st it wraps to 0, so the next play counts as 1.
	 */
	private int mSampleViews = 0;
	/**
	 * Also set true by requestNewAd and false by runnable, so it additionally means no
	 * interstitial may be shown right now.
	 */
	private boolean mNoAds = false; // assume has ads
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Any one of the three ad-free purchases removes ads from this screen.
		mNoAds = GlobalVars.gNoAdForCueCards || GlobalVars.gNoAdForTests || GlobalVars.gNoAdForTopic1;
		// If an ad was clicked less than gBetweenClicks ms ago, ads stay off; for instance 1000 ms
		// since the click is below any larger interval and hides them.
		long elapsed = System.currentTimeMillis() - GlobalVars.gLastTimeClickOnAd;
		if (elapsed < GlobalVars.gBetweenClicks )
		{
			mNoAds = true;
		}
		// set view acccording to ads
		if (mNoAds)
		{
			// The layout is chosen once here; later changes to mNoAds do not swap it.
			setContentView(R.layout.activity_sample_test_noads);
		}
		else
		{
			setContentView(R.layout.activity_sample_test);			
		}
		
		// Dims what lies behind this window to 75 percent.
		this.getWindow().getAttributes().dimAmount=0.75f;
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		// update app id
		GlobalVars.updateAppID();
		
		context = this;
		// Lets the volume keys control the music stream the players use.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Fixes the current orientation so a rotation does not recreate the activity during
		// playback; onDestroy sets it back to sensor.
		lockOrientation();
		
		// Get Test ID
		if (savedInstanceState != null)
			TestID = savedInstanceState.getString("TestID");
		else
			TestID= getIntent().getExtras().getString("TestID");	
		// Saved state wins over the intent; a null from either becomes empty so the length checks
		// below can run.
		if (TestID == null)
			TestID = "";
		
		btnClose = (Button) findViewById(R.id.buttonCloseTestSampleDetails);
				
		// The close button may be absent from the chosen layout.
		if (btnClose != null)
		{
			btnClose.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					finish();					
				}
			});
		}
				
		// With an empty ID none of the list, buttons or UpdateGUI below are set up; only Close and
		// ads work.
		if (TestID.length() >0)
		{
			responses = new ArrayList<BubbleMessage>();
			
			IEDatabaseHandler db = new IEDatabaseHandler(this);
			// The test record is read first, then its sample questions are attached to it.
			mTest = db.getTest(TestID);
			mTest.Questions = db.getQuestionsOfTestSample(TestID);
			db.close();
			messages = new ArrayList<BubbleMessage>();
			mAdapter = new TestReviewDetailsAdapter(this, messages );
			// Add listener to mAdapter
			mAdapter.addPlayRequestListener(new PlayRequestListener() {
				// Row taps arrive here with the bubble and its position; playOrStop decides
				// between playing and stopping.
				public void PlayRequestEventReceived(PlayRequestEvent evt) {
					BubbleMessage msg = evt.bubble;
					int pos = evt.Pos;
					playOrStop(msg, pos);					
				}
			});
			
			listViewDetails = (ListView) findViewById(R.id.listViewSampleDetails);
			listViewDetails.setAdapter(mAdapter);
			listViewDetails.setDivider(null);
			
						
			// buttons  
			btnShowQuestions = (Button) findViewById(R.id.buttonSampleShowQuestions);
			btnShowQuestions.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					showQuestions();				
				}
			});
			// One button cycles through the statuses: at 3 it closes the screen, otherwise it
			// starts or stops the replay according to isReplaying.
			btnReplay = (Button) findViewById(R.id.buttonSampleStart);
			btnReplay.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					if (ReplayStatus == 3)
						finish();
					else
					{
						if (!isReplaying)
							startReplay();
						else
							stopReplay();
					}
				}
			});
			
			
			downloadButton =  (Button) findViewById(R.id.buttonDownloadTestSampleDetails);
			downloadButton.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					downloadButtonHandler();										
				}
			});
			
						
			TextView tvTestID = (TextView) this.findViewById(R.id.textViewSampleTestID);
			tvTestID.setText("Sample Answers for " + mTest.TestName);
			
			// Check volume
			AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			// Warns when the music stream is set below 3 volume steps.
			if (mgr.getStreamVolume(AudioManager.STREAM_MUSIC) < 3)
			{
				Toast.makeText(this, "Your volume is too LOW. You may not hear the quetions well", Toast.LENGTH_LONG).show();					
				Toast.makeText(this, "Please turn your phone's volume UP", Toast.LENGTH_LONG).show();
			}
			
			// Shows either the Download button or the replay buttons, depending on whether answers
			// are already on the device.
			UpdateGUI();	
		}   // if (TestID.length() >0)
		
		if (!mNoAds)
		{
			adMob = (AdView) this.findViewById(R.id.ad_sample_test);
			if (adMob != null)
			{
				AdRequest adRequest = new AdRequest.Builder().build();				
				
				// Leaving the app through the banner counts as an ad click and turns ads off.
				adMob.setAdListener(new AdListener()
				{
					@Override
					public void onAdLeftApplication()
					{
						clearAds();
					}
				});
				
				adMob.loadAd(adRequest);
			}
			
			// handle some stuff about interstital ad
			adHandler = new android.os.Handler();
			mSampleViews = 0;
			
			interstitial = new InterstitialAd(this);
			interstitial.setAdUnitId(GlobalVars.myAdInterstitialID);
			// After an interstitial is closed, the next one is loaded only after the delay in
			// requestNewAd.
			interstitial.setAdListener(new AdListener()
			{
				@Override
				public void onAdLeftApplication()
				{
					clearAds();
				}
				
				@Override
				public void onAdClosed()
				{
					requestNewAd();					
					super.onAdClosed();					
				}
			});
			// The first interstitial load is delayed as well.
			requestNewAd();
		}
		GUIHandler = new Handler();
	}
	
	@Override
	protected void onPause()
	{
		// Stopping releases the replay player and silences speech; hasPaused records that the user
		// should be asked what to do on return.
		if (isReplaying)
		{
			stopReplay();
			hasPaused = true;
		}		
		if (!mNoAds)
		{
			if (adMob!= null)
				adMob.pause();		
		}
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{		
		super.onResume();
		// The engine is shared: another screen may have taken its listener meanwhile
		InitTTS();
		
		// The flag is cleared first so the dialog appears once per interruption.
		if (hasPaused)
		{
			hasPaused = false;
			showDialogForActionOnResume();
		}
		
		if (!mNoAds)
		{
			if (adMob!= null)
				adMob.resume();		
		}
	}
	
	private void restartReview()
	{
		// Rewinds the shared cursor and sets status 1, not 0, so startReplay skips its own
		// clearing of responses.
		mAdapter.removeAllMessages();
		mTest.CurrentQuestionIndex = -1;
		ReplayStatus = 1;
		startReplay();
	}
	
	private void resumeLastQuestion()
	{
		// Remove all message after the last question (incl.)
		BubbleMessage msg;
		// Pops trailing answer bubbles, those with left true, and stops at a question bubble or an
		// empty list.
		while (true)
		{
						
			msg = mAdapter.getLastMessage();
			if (msg == null || !msg.left)
				break;
			// remove
			mAdapter.removeLastMessage();
		}
		// remove the last question as well
		mAdapter.removeLastMessage();
				
		// Moves the shared cursor back by one before replay restarts; at -1 it stays, so it never
		// goes below -1.
		if (mTest.CurrentQuestionIndex >=0)
		{			
			mTest.CurrentQuestionIndex--;
		}
		ReplayStatus = 1;
		startReplay();		
	}
	private void showDialogForActionOnResume()
	{
		// Offers three ways on after an interrupted replay: resume the last question, exit, or
		// restart from the start.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		 
        // Setting Dialog Title
        alertDialog.setTitle("IE Speaking");
 
        // Setting Dialog Message
        alertDialog.setMessage("Sample test has been interrupted. What would you like to do now?");
       
        // Setting Positive Btn
        alertDialog.setPositiveButton("Resume",
                new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int which) {
                        	resumeLastQuestion();
                        	return;
                        }
                }); 
        alertDialog.setNegativeButton("Exit Review",
                new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        finish();                        
                        }
                });
        alertDialog.setNeutralButton("Restart",
                new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        restartReview();                        
                        }
                });
 
        // Showing Alert Message
        alertDialog.show();
	}
	
	  @Override
	  protected void onSaveInstanceState(Bundle outState) {
		  // Keeps the test ID so a recreated activity reloads the same test.
		  outState.putString("TestID", TestID);
	    super.onSaveInstanceState(outState);
	  }
	  
	  private void requestNewAd()
		{
			// Interstitials are off until the delayed runnable has loaded one; each shown ad adds
			// 120000 ms to the global delay, so from a delay D the gaps go D, D+120000, D+240000.
			mNoAds = true;
			adHandler.postDelayed(runnable, GlobalVars.MilliSecsBetweenAds1);
		}
	    /**
	     * Loads an interstitial and allows showing again; also posted at once by playBubble on the
	     * 4th and 12th row plays.
	     */
	    private Runnable runnable = new Runnable() {
	      public void run() {   	  
	    	  AdRequest adRequest = new AdRequest.Builder().build();
	              
	              interstitial.loadAd(adRequest);
	              mNoAds = false;
	        }
	    };
	    
	    private void showInterstitials()
	    {
	    	// An ad is shown only when allowed and already loaded; any exception is ignored so the
	    	// navigation that called this still goes on.
	    	if (!mNoAds)
			{    		
	    		try {
		    		if (interstitial != null)
		    		{
			    		if (interstitial.isLoaded())
			    		{							    					
			    			GlobalVars.MilliSecsBetweenAds1 += 120000; // add 2 mins
			    			interstitial.show();    			
			    		}
		    		}
				} catch (Exception e) {
				}
			}
	    }
	    
	private void playBubble(BubbleMessage msg, int pos)
	{
		try{	
			
			if (!mNoAds)
			{
				// Counting happens only while ads are on.
				mSampleViews ++;
				if (mSampleViews == 4 || mSampleViews == 12) // after number 4th and 12th
				{
					try {						
						adHandler.post(runnable);					
					} catch (Exception e) {
					}					
				}
				if (mSampleViews > 20)
					mSampleViews = 0;
			}
			
			// The row comes first so completion and progress ticks target it; the player is reset
			// because it is reused from row to row.
			CurrentReviewingRow = pos;			
			rowReviewPlayer.reset();
			rowReviewPlayer.setDataSource(msg.waveFileName);
			// Prepares synchronously, which fires the prepared listener that starts progress ticks
			// before playback begins.
			rowReviewPlayer.prepare();
			rowReviewPlayer.start();
			mAdapter.setPlayingState(pos);
			// Replay and Show Questions stay disabled while one row plays; the completion listener
			// or a second tap enables them again.
			btnReplay.setEnabled(false);
			btnShowQuestions.setEnabled(false);

			btnReplay.setTextColor(Color.parseColor(GlobalVars.gDISABLETEXT_COLOR));
			btnShowQuestions.setTextColor(Color.parseColor(GlobalVars.gDISABLETEXT_COLOR));
		}
		catch (Exception e)
		{
			// Any failure, such as a file that cannot be opened, marks the row stopped and leaves
			// the buttons as they were.
			CurrentReviewingRow = -1;
			mAdapter.stopPlaying(pos);	
		}
		mAdapter.notifyDataSetChanged();
	}
	
	private void stopBubble(BubbleMessage msg, int pos)
	{
		// isPlaying and stop can throw in a wrong player state; that is ignored and the row is
		// marked stopped regardless.
		try {
			if (rowReviewPlayer != null)
			{
				if (rowReviewPlayer.isPlaying())
				{
					rowReviewPlayer.stop();
				}				
			}
		} catch (IllegalStateException e) {
		}					
		mAdapter.stopPlaying(pos);		
		mAdapter.notifyDataSetChanged();
		CurrentReviewingRow = -1;
	}
	
	private void playOrStop(BubbleMessage msg, int pos)		
	{
		if (rowReviewPlayer == null)
		{
			// Created on the first tap; the listeners below are attached once and serve every
			// later row.
			rowReviewPlayer = new MediaPlayer();
			rowReviewPlayer.setOnCompletionListener(new OnCompletionListener() {				
				@Override
				public void onCompletion(MediaPlayer mp) {
					// Uses CurrentReviewingRow rather than a position, because one listener serves
					// all rows; it then enables the buttons again and may show an interstitial.
					mAdapter.stopPlaying(CurrentReviewingRow);
					mAdapter.notifyDataSetChanged();
					CurrentReviewingRow = -1;
					
					btnReplay.setEnabled(true);
					btnShowQuestions.setEnabled(true);
					btnReplay.setTextColor(Color.WHITE);
					btnShowQuestions.setTextColor(Color.WHITE);
					showInterstitials();
				}
			});
			
			rowReviewPlayer.setOnPreparedListener(new OnPreparedListener() {				
				@Override
				public void onPrepared(MediaPlayer mp) {
					 // Resets the bar to zero and starts half-second progress ticks.
					 mAdapter.setProgress(0, CurrentReviewingRow);											
					// Update progress bar
					listViewDetails.postDelayed(onEveryHalfSecond,500);   // update every half second
				}
			});
		}
		
		// Three cases: nothing playing plays the tapped row; the same row again stops it; another
		// row stops the old one and plays the new one.
		if (CurrentReviewingRow>=0)
		{			
			// If the playing row index exceeds responses, the state is reset and the tapped row is
			// not played.
			if (CurrentReviewingRow >= responses.size())  // just to avoid crash
			{
				CurrentReviewingRow = -1;
				return;
			}
			
			BubbleMessage curr = responses.get(CurrentReviewingRow);			
			if (CurrentReviewingRow == pos)
			{
				stopBubble(curr, pos);
				
				btnReplay.setEnabled(true);
				btnShowQuestions.setEnabled(true);
				btnReplay.setTextColor(Color.WHITE);
				btnShowQuestions.setTextColor(Color.WHITE);
			}
			else
			{
				stopBubble(curr, CurrentReviewingRow);			
				playBubble(msg, pos);
				
			}				
		}
		else
			playBubble(msg, pos);		
	}
	
	// Runnable for updating time progress
	private Runnable onEveryHalfSecond=new Runnable() {
        public void run() {
              // Computes percent as position times 100 over duration, for example 1500 of 6000 ms
              // gives 25, capped at 100. Rescheduling stops once the player is no longer playing.
              if (CurrentReviewingRow >0)
            	  {
            		  if (listViewDetails != null)
            		  {
	            		  int currentpos = rowReviewPlayer.getCurrentPosition();
	            		  int total = rowReviewPlayer.getDuration();
	            		  if (total >0)
	            		  {
	            			  int percent = currentpos*100 / total;
	            			  if (percent>100) percent = 100;
            				  mAdapter.setProgress(percent, CurrentReviewingRow);
	            		  }
            		  }
	            	  if (rowReviewPlayer.isPlaying()) // if still playing
	         			 listViewDetails.postDelayed(onEveryHalfSecond,500);
            	  }
        }
  };

	
	@SuppressLint("InlinedApi")
	private void lockOrientation()
	{
		// Turns the current orientation plus display rotation into a fixed one: portrait at 90 or
		// 180 degrees becomes reverse portrait, otherwise portrait; landscape at 0 or 90 stays
		// landscape, otherwise reverse landscape. Before Gingerbread only plain portrait or
		// landscape is requested.
		switch (getResources().getConfiguration().orientation)
		{
			case Configuration.ORIENTATION_PORTRAIT:
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD){ 
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					}
				else{
					int angle = getWindowManager().getDefaultDisplay().getRotation();
				
					switch(angle) {
					case Surface.ROTATION_90:
					case Surface.ROTATION_180:
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
							this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
						}
						
						break;
					default:
						this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						break;
	                }
				}
				
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
		
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD){ 
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
				else{
				
					int angle = getWindowManager().getDefaultDisplay().getRotation();
				
					switch(angle) {				
						case Surface.ROTATION_0:
						case Surface.ROTATION_90:
							this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
							break;
						default:
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
								this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
							}
							break;
					}
				}
				break;
		}
		
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean ret = false;
		 // Handle presses on the action bar items
	    switch (item.getItemId()) {
	        // The up button may show a loaded interstitial before closing.
	        case android.R.id.home:
	            showInterstitials();
	        	finish();
	            ret = true;
	            break;	        
	        default:
	            ret = super.onOptionsItemSelected(item);
	    }
	    return ret;
	}
	
	@SuppressLint("NewApi")
	private void initActionBar()
	{
		// On Honeycomb and later shows the up arrow; a missing action bar or any exception leaves
		// it hidden.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {        
            try {
            	ActionBar ac = getActionBar();
            	if (ac!= null)
            		ac.setDisplayHomeAsUpEnabled(true);
			} catch (Exception e) {
			}            	
        }
	}
	
	
	
	private void addMessageToListView(final BubbleMessage msg, final boolean andRemoveLastMessage)
	 {
		 // Posted to the UI thread because callers include speech, timer and media callbacks; when
		 // asked, the last bubble is replaced, and the list then scrolls to its bottom row.
		 GUIHandler.post(new Runnable(){
			 @Override
			 public void run() {
				 if (andRemoveLastMessage)
					 mAdapter.removeLastMessage();
				 mAdapter.add(msg);
				 mAdapter.notifyDataSetChanged();
				 
				 // Set focus like this to the last row
				 listViewDetails.setSelection(listViewDetails.getCount() -1);			 
	       }}); 
	 }
	
	private void startReplay()
	{
		// Only a fresh start clears responses and rewinds; a resume from status 2 keeps both.
		if (ReplayStatus == 0)  								   
		{			
			responses.clear();
			mTest.CurrentQuestionIndex = -1;
		}
				
		ReplayStatus = 1;
		isReplaying = true;
		// A new player is made after each stopReplay, since that releases it; its completion
		// chains to the next question.
		if (myplayer == null)
		{
			myplayer = new MediaPlayer();
			
			myplayer.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					askNextQuestion();
				}
			});
		}
		// Disable touch
		mAdapter.setPlayRowAllowed(false);
        
		btnShowQuestions.setEnabled(false);			
		
		btnShowQuestions.setTextColor(Color.parseColor(GlobalVars.gDISABLETEXT_COLOR));
				
		btnReplay.setText("Stop");
		
		mAdapter.setData(responses);  // responses contains question with answers
		
		// Get last record in messages
		int size = responses.size();
		// When the last bubble carries a non-zero MaxAllowed, as timed question bubbles from
		// askNextQuestion do, replay continues with currentQuestion's answer; otherwise, or on an
		// empty list, it asks the next question.
		if (size >  0)
		{
			BubbleMessage msg = responses.get(size-1);
			if (msg.MaxAllowed == 0)
				askNextQuestion();
			else
				playRecordedAnswer();
		}
		else
		{
			askNextQuestion();
		}
				
	}
	
	private void stopReplay()
	{

		// Cleared first so callbacks already in flight see the replay as stopped.
		isReplaying = false;
		if (myplayer != null)
		{
		// The player is stopped, then reset and released, with failures ignored, and nulled so
		// startReplay builds a new one.
		try {
			if ( myplayer.isPlaying() )
			{
				myplayer.stop();
			}
		} catch (IllegalStateException e) {
		}
		
			try {
				myplayer.reset();
				myplayer.release();
			} catch (Exception e) {
			}
		}
		
		myplayer=null;
		
		if (GlobalVars.gTTS != null)
		{
			try {
				GlobalVars.gTTS.stop();  
			} catch (Exception e) {
				
			}
		}     	    		  
		// A null currentQuestion means the chain ran out of questions, giving Close and status 3;
		// otherwise the replay is paused with Resume and status 2.
		GUIHandler.post(new Runnable(){
        	 @Override
			 public void run() {
        		if (currentQuestion == null)
        		{
        			btnReplay.setText("Close");
        			ReplayStatus = 3;        		
        			showInterstitials();
        		}
        		else
        		{
        			ReplayStatus = 2;        		
        			btnReplay.setText("Resume");
        		}
        		btnShowQuestions.setEnabled(true);			
        		// reset text color
        		btnShowQuestions.setTextColor(Color.WHITE);
        		
        		// Enable touch bubble
        		mAdapter.setPlayRowAllowed(true);
        		
        		mAdapter.notifyDataSetChanged();	        		
        }});
	}
	
	private void loadQuestionsWithResponses()
	{
		// Runs on the background thread of showQuestions, then posts the view update.
		responses.clear();
		// Each question gets a bubble; an answer bubble follows only when MaxTimeAllowed is
		// non-zero and it is not a Section 2 question of 59 or 60. For example, Section 2 with 60
		// yields just the question bubble.
		for (int i=0; i< mTest.Questions.size(); i++)
		{
			IEQuestion q = mTest.Questions.get(i);
			// get the answer
			try {
				BubbleMessage msg = new BubbleMessage( false, q.DecryptedQuestionText);			
			
				responses.add(msg);
				
				// question
				if (q.MaxTimeAllowed != 0)
				{     
					if (q.Section == 2)
					{
						if (q.MaxTimeAllowed == 60 ||q.MaxTimeAllowed ==59) // repeat							
							continue;  								
					}
				
					// answer
					boolean hasAnswer = true;
					try {
						String sResponse = mTest.getAnswerScripts(q.Section, String.valueOf(q.ID));
						// An empty script yields placeholder text and an empty sound path, so
						// tapping that row does not play anything.
						if (sResponse.length() == 0)
						{
							hasAnswer = false;
							sResponse = "[No Sample Answer for this question]";
						}
						
						BubbleMessage msgRe = new BubbleMessage( true, sResponse);					
						String filePath = mTest.getModelSoundFilePath(q.Section, String.valueOf(q.ID));
						
						if (hasAnswer)
							msgRe.waveFileName = filePath;
						else
							msgRe.waveFileName = ""; // without sound
						
						// Add to messages
						responses.add(msgRe);
					
					} catch (Exception e) {
					}					
				}
			} catch (Exception e) {
			}			
		}// End load questions
		
		GUIHandler.post(new Runnable(){
	           	 @Override
				 public void run() {
	           				        		        				        		
					        		// Allowed
					        		mAdapter.setPlayRowAllowed(true);
					        		mAdapter.setData(responses);  // responses contains question with answers
					        		
					        		btnReplay.setText("Start");			        		
					        		// Status 0 makes the next Start begin a fresh replay from the
					        		// first question.
					        		ReplayStatus = 0;			        		
					        		
					        		btnShowQuestions.setEnabled(true);
					        		// reset text color
					        		btnShowQuestions.setTextColor(Color.WHITE);
            }});
	}
	private void showQuestions()
	{
		// The button stays disabled until the posted update in loadQuestionsWithResponses enables
		// it again.
		mAdapter.removeAllMessages();
		btnShowQuestions.setEnabled(false);	
		btnShowQuestions.setTextColor(Color.parseColor(GlobalVars.gDISABLETEXT_COLOR));
		
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>(){			
			@Override
			protected void onPreExecute()
			{				
				// A non-cancellable dialog covers the load and is dismissed when the task ends.
				pd = new ProgressDialog(context);
				pd.setTitle("IE Speaking");
				pd.setMessage("Loading...");		
				pd.setCancelable(false);
				pd.setIndeterminate(true);
				pd.show();				
			}
			
			@Override
			protected Void doInBackground(Void... arg0) {
				
				loadQuestionsWithResponses();				
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (pd!= null)
					pd.dismiss();			
			}			
			
		};
		
		// The single null argument matches the Void varargs signature.
		task.execute((Void [])null);				
	}
	
	@SuppressLint("NewApi")
	private void InitTTS()
	{
		// The listener is chosen by API level: UtteranceProgressListener from 15 on, the older
		// completed listener before that. Every branch acts only while replaying and when the
		// utterance ID equals the current question's ID, so a stale utterance is ignored.
		if (GlobalVars.gTTS !=null)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
				GlobalVars.gTTS.setOnUtteranceProgressListener(new UtteranceProgressListener(){
					
					@Override
					public void onStart(String utteranceId)
					{
						
					}
					
					@Override
					public void onError(String utteranceId)
					{
						// go to the next
						if (isReplaying)
						{
							// The ID was set by askNextQuestion; for question 42 the utterance ID
							// is "42".
							String sID = String.valueOf(currentQuestion.ID);
							if (utteranceId.equalsIgnoreCase(sID))
							{
								// An error follows the same path as success, so a failed utterance
								// does not halt the chain.
								if (currentQuestion.Section ==2 && currentQuestion.MaxTimeAllowed == 60) // repeat sentence, go to next question
									askNextQuestion();
								else
									if (currentQuestion.MaxTimeAllowed >0)
									{
										playRecordedAnswer();
									}
									else
									{
										askNextQuestion();
									}
							}
						}
						
					}
					
					@Override
					public void onDone(String utteranceId)
					{
						if (isReplaying)
						{
							String sID = String.valueOf(currentQuestion.ID);
							if (utteranceId.equalsIgnoreCase(sID))
							{														
								// After speech, a Section 2 question of 60 moves on; one with
								// answer time plays its answer; one with none moves on.
								if (currentQuestion.Section ==2 && currentQuestion.MaxTimeAllowed == 60) // repeat sentence, go to next question
									askNextQuestion();
								else
									if (currentQuestion.MaxTimeAllowed >0)
									{
										playRecordedAnswer();					
									}
									else
										askNextQuestion(); // no recording so go to next
							}
						}
					}
				});
			}
			else
			{
				GlobalVars.gTTS.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
												    @Override
												    public void onUtteranceCompleted(String utteranceId) {
												        
												    	if (isReplaying)
												    	{
												    		String sID = String.valueOf(currentQuestion.ID);
												    		if (utteranceId.equalsIgnoreCase(sID))
												    		{														
												    			if (currentQuestion.Section ==2 && currentQuestion.MaxTimeAllowed == 60) // repeat sentence, go to next question
												    				askNextQuestion();
												    			else
												    				if (currentQuestion.MaxTimeAllowed >0)
												    				{
												    					playRecordedAnswer();					
												    				}
												    				else
												    					askNextQuestion(); // no recording so go to next
												    	
												    		}
												    	}
												    }
												}) ;
			}
		}
	}
	private void playRecordedAnswer()
	{
		// play recorded
		try {
			// Prepare runs before the bubble is added, so a file that fails adds no answer bubble.
			String filePath = mTest.getModelSoundFilePath(currentQuestion.Section, String.valueOf(currentQuestion.ID));
			
			myplayer.reset();
			myplayer.setDataSource(filePath);
			myplayer.prepare();
			
			
			String sResponse = mTest.getAnswerScripts(currentQuestion.Section, String.valueOf(currentQuestion.ID));
			
			BubbleMessage msg = new BubbleMessage( true, sResponse);
			msg.waveFileName = filePath;
			
			addMessageToListView(msg, false);		
			myplayer.start();
			
		} catch (Exception e) {
			// Any failure skips to the next question so replay keeps going.
			askNextQuestion(); // go to next if cannot play this file
		}
	}
	private void askNextQuestion()
	{
		// Advances the shared cursor; a null ends the replay, and stopReplay then shows Close.
		currentQuestion = mTest.nextQuestion();		
		if (currentQuestion == null)
		{
			// End of the test ?
			// Display button for redo test
			stopReplay();
			return;
		}
		
		
		try {
			// A Section 2 question with 59 seconds is not shown or spoken. It is skipped after 500
			// ms on a Timer thread, unless the replay was stopped in the meantime.
			if (currentQuestion.Section ==2 && currentQuestion.MaxTimeAllowed == 59) // repeat sentence, just sleep half a second then go to next question
			{
				Timer timerSleep = new Timer();
	    		timerSleep.schedule(new TimerTask() {
					@Override
					public void run() {
						if (isReplaying) askNextQuestion();								
					}
	    		}, 500);
	    		return;
			}
			
			
			
			BubbleMessage msg = new BubbleMessage( false, currentQuestion.DecryptedQuestionText);			
			// startReplay reads this to decide how to resume.
			msg.MaxAllowed = currentQuestion.MaxTimeAllowed;
			addMessageToListView(msg, false);


			HashMap<String, String> myHashRender = new HashMap<String, String>();
			// The utterance ID is the question ID, which the speech listeners match; QUEUE_FLUSH
			// drops anything still being spoken.
			myHashRender.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, String.valueOf(currentQuestion.ID));

			if (GlobalVars.gTTS != null)
			{
				GlobalVars.gTTS.speak(currentQuestion.DecryptedQuestionText,TextToSpeech.QUEUE_FLUSH, myHashRender);
			}
			else
			{
				// Without a speech engine the answer plays at once.
				if (currentQuestion.MaxTimeAllowed >0)
				{
					playRecordedAnswer();
				}
				else
				{
					// With no TTS and no answer time, it waits 500 ms and moves on so the chain
					// continues, unless the replay was stopped in the meantime.
					Timer timerSleep = new Timer();
		    		timerSleep.schedule(new TimerTask() {
						@Override
						public void run() {
							if (isReplaying) askNextQuestion();								
						}
		    		}, 500);
				}
			}
		} catch (Exception e) {
		}
	}
	
	@Override
	protected void onDestroy() {

		
		// Releases the replay player and speech before the row player.
		stopReplay();
		try {
			if (rowReviewPlayer != null)
			{
				if (rowReviewPlayer.isPlaying())
				{
					rowReviewPlayer.stop();
				}				
				rowReviewPlayer.release();
			}
		} catch (Exception e) {
		}
		
		// mNoAds is also true while an interstitial is pending, so the banner is checked itself.
		if (adMob!= null)
			adMob.destroy();
		
		// Gives rotation back to the sensor, undoing lockOrientation.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		super.onDestroy();
	}
	
	private void clearAds()
	{
		// The click time is global, so onCreate keeps ads off on later openings until
		// gBetweenClicks has passed.
		GlobalVars.gLastTimeClickOnAd = System.currentTimeMillis();
		mNoAds = true;
		// A pending interstitial load would turn ads back on.
		if (adHandler != null) adHandler.removeCallbacks(runnable);
		// The banner is destroyed and hidden; failures are ignored.
		if (adMob != null)
		{
			try {
				adMob.destroy();
				adMob.setVisibility(View.GONE);
			} catch (Exception e) {
			}
			
		}
	}
	
	@Override
	public void onBackPressed()
	{
		// A loaded interstitial may show before the default back handling.
		showInterstitials();
		super.onBackPressed();
	}
	
	 /* Download Answers */
	Button downloadButton;	
	// download answers
	Dialog downloadDialog;	
	/**
	 * The dialog views are built once in downloadAnswers and reused on every later opening.
	 */
	Button downloadCloseButton;
	ProgressBar downloadProgressBar;
	TextView downloadStatus;		
	// The client of the step running now, so that Abort can cancel it.
	AsyncHttpClient downloadClient;
	
	private void downloadButtonHandler()
	{
		downloadAnswers();
	}
	private void downloadAnswers()
	{
		// The dialog is built on first use only.
		if (downloadDialog == null)
		{
			downloadDialog = new Dialog(this);
			downloadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			downloadDialog.setContentView(R.layout.dialog_download_sample);
			downloadCloseButton =  (Button) downloadDialog.findViewById(R.id.buttonDialogDownloadSampleClose);
			downloadCloseButton.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					// Abort ends the download: its request is cancelled, and a reply already on
					// its way finds the dialog closed and goes no further.
					if (downloadClient != null) downloadClient.cancelAllRequests(true);
					downloadDialog.dismiss();					
				}
			});
			downloadProgressBar = (ProgressBar) downloadDialog.findViewById(R.id.progressDialogDownloadAnswer);
			
			downloadStatus = (TextView) downloadDialog.findViewById(R.id.textViewDialogDownloadStatus);	
		}
		
		// The dialog is shown before the chain starts, since success callbacks check that it is
		// still showing.
		downloadDialog.show();
		doDownloadAnswers();		
	}
	
	
	private void doDownloadAnswers()
	{
		// Rewinds the shared cursor so the download walks from the first question; an empty ID
		// only shows the error text.
		if (TestID.length() >0)
		{
			IEDatabaseHandler db = new IEDatabaseHandler(this);
			mTest.CurrentQuestionIndex = -1;		
			downloadCloseButton.setText("Abort");

			downloadNext();
			
		}
		else
			Error();
	}
	
	private void doDownloadAnswerMP3()
	{
    	// Each question first fetches its sound file from the samples folder of the base URL.
    	String fileName = mTest.getModelSoundFileName(currentQuestion.Section,String.valueOf(currentQuestion.ID));
    	
    	// show message on label
    	downloadStatus.setText("Downloading data for question " + String.valueOf(mTest.CurrentQuestionIndex+1) + ". Please be patient.");
    	downloadProgressBar.setProgress(10);
    	// Download
    	AsyncHttpClient client = downloadClient = new AsyncHttpClient();
    	String url = GlobalVars.gBaseURL + "samples/"+ fileName;
    	Log.d("dmc", "Downloading "+fileName);
    	client.get(url, new FileAsyncHttpResponseHandler(this) {
                public void onSuccess(int statusCode, Header[] headers, File response) {
                	// A reply arriving after Abort is dropped.
                	if (!downloadDialog.isShowing()) return;
                	String filePath = mTest.getModelSoundFilePath(currentQuestion.Section,String.valueOf(currentQuestion.ID)); 
                	Log.d("dmc", "Saving file to "+ filePath);
                	// The downloaded file is moved to the test's model sound path; success goes on
                	// to the text file, failure stops the chain.
                	if (response.renameTo(new File( filePath)))
                		doDownloadAnswerTxt();
                	else
                		ErrorSavingFile();
                }
                
                @Override
                public void onFailure(int statusCode, Header[] headers,
                		Throwable throwable, File file)
                {
                	// A failed request stops the chain and leaves the dialog open for the user to
                	// close.
                	Error();
                }               
                
                @Override
                public void onProgress(long bytesWritten, long totalSize) {
                	super.onProgress(bytesWritten, totalSize);
                	// For example 250000 of 1000000 bytes gives 25; an unknown total of -1 gives a
                	// negative value, which is clamped to 0.
                	int percent = (int) (100 * bytesWritten / totalSize );
                	if (percent>100) percent = 100;
                	if (percent<0) percent=0;
                	downloadProgressBar.setProgress(percent);
                }
            });
    	
	}
	
	private void ErrorSavingFile()
	{
		downloadStatus.setText("Aw, SNAP! Could not write data to your device. No space left?");
    	downloadCloseButton.setText("Close");
	}
	
	private void doDownloadAnswerTxt()
	{
    	// Second step for the same question: the answer script, saved to the model text path.
    	String fileName = mTest.getModelTextFileName(currentQuestion.Section,String.valueOf(currentQuestion.ID));
    	// show message on label
    	downloadStatus.setText("Downloading data for question " + String.valueOf(mTest.CurrentQuestionIndex+1) + ". Please be patient.");
    	downloadProgressBar.setProgress(10);
    	// Download
    	AsyncHttpClient client = downloadClient = new AsyncHttpClient();
    	String url = GlobalVars.gBaseURL + "samples/"+ fileName;
    	Log.d("dmc", "downloading text: "+fileName);
    	client.get(url, new FileAsyncHttpResponseHandler(this) {
                public void onSuccess(int statusCode, Header[] headers, File response) {
                	if (!downloadDialog.isShowing()) return;
                	String filePath = mTest.getModelTextFilePath(currentQuestion.Section,String.valueOf(currentQuestion.ID)); 
                	Log.d("dmc", "Saving text file to "+ filePath);
                	// Only when the text is saved does the chain move to the next question.
                	if (response.renameTo(new File( filePath)))
                		downloadNext();
                	else
                		ErrorSavingFile();
                }
                
                @Override
                public void onFailure(int statusCode, Header[] headers,
                		Throwable throwable, File file)
                {                	                	
                	Error();
                }             
                
                @Override
                public void onProgress(long bytesWritten, long totalSize) {
                	super.onProgress(bytesWritten, totalSize);
                	int percent = (int) (100 * bytesWritten / totalSize );
                	if (percent>100) percent = 100;
                	if (percent<0) percent=0;
                	downloadProgressBar.setProgress(percent);
                }
            });

	}
	private void downloadNext()
	{
		boolean OK2Download = false;
		// Skips questions with no answer time and Section 2 questions of 59 or 60, the same filter
		// loadQuestionsWithResponses uses for answer bubbles. With times 30, Section 2 60, 120 and
		// 0, it fetches the first and third and skips the others.
		while (true)
		{
			currentQuestion = mTest.nextQuestion();
			if (currentQuestion == null)
			{
				DoneDownload();
				break;
			}
			
			if (currentQuestion.MaxTimeAllowed != 0){
				if (currentQuestion.Section == 2)
				{
					if (currentQuestion.MaxTimeAllowed == 60 ||currentQuestion.MaxTimeAllowed ==59) // repeat 
						continue;   							
				}
							
				OK2Download = true;
				break;
			}		
		}
		
		// Only one question starts at a time; the text step calls back here for the next one.
		if (OK2Download)
			doDownloadAnswerMP3();	
	}		
	
	private void DoneDownload()
	{
		downloadStatus.setText("Finishing...");
    	downloadProgressBar.setProgress(95);
		// The test records completion, the cursor is rewound for a later replay, and the dialog
		// closes.
		mTest.DoneDownload();
		mTest.CurrentQuestionIndex = -1;
		downloadDialog.dismiss();
		// Rechecks hasDownloadedAnswers to swap the Download button for the replay buttons.
		UpdateGUI();
	}
	
	private void Error()
	{
		// Leaves the dialog open with a Close label; nothing further is downloaded.
		downloadStatus.setText("Aw, SNAP! Something went wrong");
    	downloadCloseButton.setText("Close");
	}
	
	private void UpdateGUI()
	{
		// Downloaded answers show enabled replay buttons and hide Download; otherwise only
		// Download is visible.
		if (mTest.hasDownloadedAnswers())
		{
			downloadButton.setVisibility(View.GONE);
			btnReplay.setVisibility(View.VISIBLE);			
			btnShowQuestions.setVisibility(View.VISIBLE);
			btnReplay.setEnabled(true);
			btnShowQuestions.setEnabled(true);
							
			btnReplay.setTextColor(Color.WHITE);
			btnShowQuestions.setTextColor(Color.WHITE);
		}
		else
		{
			btnReplay.setVisibility(View.GONE);			
			btnShowQuestions.setVisibility(View.GONE);			
			btnReplay.setTextColor(Color.parseColor(GlobalVars.gDISABLETEXT_COLOR));
			btnShowQuestions.setTextColor(Color.parseColor(GlobalVars.gDISABLETEXT_COLOR));
			downloadButton.setVisibility(View.VISIBLE);
		}
	}
}
