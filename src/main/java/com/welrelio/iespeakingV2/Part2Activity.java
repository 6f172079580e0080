/*
 * Shows the list of part-two cue cards read from the local database. When the layout contains the
 * details play button it also runs a detail pane: a pager of card pages with controls to record,
 * review, hear a model answer, share a recording and see other users' answers. List taps, pager
 * swipes and the prev/next menu all move the shared currentPage index, and every control handler
 * reads it to pick its card from Cards. Recording goes through a MediaRecorder capped by a Timer
 * and review through a MediaPlayer, and the isRecording/isPlaying flags decide which buttons
 * updateGUI enables. HTTP calls mark cards that have sample answers, fetch answer counts and
 * upload recordings, while a tooltip runnable steps once through first-use hints and interstitial
 * ads are shown between pages unless suppressed.
 */
package com.welrelio.iespeakingV2;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welrelio.iespeaking2.GlobalVars;
import com.welrelio.iespeaking2.IEStoreActivity;
import com.welrelio.iespeaking2.R;
import com.welrelio.modelv2.IECueCard;
import com.welrelio.modelv2.IEDatabaseHandler;
import com.welrelio.modelv2.IETip;
import com.welrelio.quickaction.ActionItem;
import com.welrelio.quickaction.QuickAction;
import com.welrelio.quickaction.QuickAction.OnActionItemClickListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class Part2Activity extends FragmentActivity {
	static final String TAG = "Part2Activity";
	/**
	 * Request code for the store activity; a RESULT_OK reply makes onActivityResult reload the
	 * cards.
	 */
	static final int IE_STORE = 1;
	/**
	 * Cards loaded from the database; list rows and pager pages are built from it, and currentPage
	 * indexes it.
	 */
	ArrayList<IECueCard> Cards;
	
	ListView lvCards;
	Part2Adapter mAdapter;

	private InterstitialAd interstitial; 
	private AdView adMob;
	private Handler mHandler;

	private Button btnPlay;
	private Button btnRecord;
	private Button btnFollowUp;
	private Button btnAnswer;
	private Button btnUpload;
	private Button btnUsersAnswers;
	private Button btnRecordRemindDialogClose;
	private Button btnStopPlayingAnswer;
	private ProgressBar uploadStatusBar;
	private TextView uploadStatusText;
	private Button uploadCloseButton;
	
	private TextView tvPage;
	private TextView tvRecordStatus;

	Dialog uploadDialog = null;
	Dialog userRegDialog = null;
	Dialog uploadRemindDialog = null;
	Dialog recordRemindDialog = null;
	Dialog TOUDialog = null;
	
	/**
	 * Request code for the phone-layout details activity; its RESULT_OK also triggers updateUi.
	 */
	private int CUE_CARD_DETAILS = 2;
	/**
	 * Set in onCreate from whether the layout has the details play button; nearly all pager,
	 * recording and tip code runs only when it is true.
	 */
	private boolean isTabletLandscape = false;
	/**
	 * When true, interstitials are not shown and the banner is not resumed or paused. requestNewAd
	 * sets it while a delayed interstitial load is pending, and the load runnable clears it again.
	 */
	private boolean mNoAds = false;
	/**
	 * Loads the next interstitial after requestNewAd's delay and clears mNoAds so
	 * showInterstitials may display it; clearAds removes it from the queue so a click on an ad is
	 * not undone.
	 */
	private Runnable runnable = new Runnable(){
		public void run(){
			try{
				AdRequest adRequest = new AdRequest.Builder().build();
				interstitial.loadAd(adRequest);
				mNoAds = false;
			}catch(Exception ex){
				
			}
		}
	};	
	/**
	 * -1 means no card chosen yet. It is saved in onSaveInstanceState and read back in onCreate.
	 */
	private int currentPage = -1;
	
	private ViewPager mPager;
	private Part2PagerAdapter mPagerAdapter;

	MediaPlayer modelAnswerPlayer = null;
	Dialog modelAnswerDialog = null;
	MediaPlayer myplayer = null;
	MediaRecorder recorder = null;
	/**
	 * Maximum recording length in seconds; the timer stops at the first tick where lenRecorded
	 * exceeds it, which is 181 s.
	 */
	int MAX_TIME = 180;
	boolean  isRecording = false;
	boolean  isPlaying = false;
	/**
	 * Fires once a second while recording; a fresh Timer is built for each recording.
	 */
	Timer recorderTimeout = null;
	Date startRecordTime;
	/**
	 * Whole seconds recorded so far, written by the timer thread and shown by stopRecording.
	 */
	private int lenRecorded = 0;

	
	private Handler tipHandler;
	
	/**
	 * Tip ids in the order showTooltip offers them; tipShowing walks 0 to 3, and ID 4 exists only
	 * as the second item of the swipe balloon.
	 */
	private int ID_SAMPLE_TIP = 0;
	private int ID_RECORD_TIP = 1;
	private int ID_PLAY_TIP = 2;	
	private int ID_SWIPE_LEFT_TIP = 3;
	private int ID_SWIPE_RIGHT_TIP = 4;
	
	/**
	 * Index of the next tip to offer; initTipBalloons resets it to ID_SAMPLE_TIP, and once it
	 * passes ID_SWIPE_LEFT_TIP no more tips are scheduled.
	 */
	int tipShowing = ID_RECORD_TIP;
	boolean isShowingTip = false;
	/**
	 * Cleared when the user uses the matching control first; the tip is then stored as seen
	 * instead of being shown.
	 */
	boolean need2ShowRecordTip = true;
	boolean need2ShowPlayTip = true;
	boolean need2ShowSwipeTip = true;
	boolean need2ShowAnswerTip = true;
	
	QuickAction quickActionSampleAnswer;
	QuickAction quickActionRecord;
	QuickAction quickActionPlay;
	QuickAction quickActionSwipe;
	
	/**
	 * Runs on tipHandler. With no balloon up, each show method returns 0 when it shows its tip, 1
	 * when the tip was already seen and 2 when the user has used the control. The checks are
	 * sequential ifs, so after a 1 or a 2 the next tip is tried in the same run. With a balloon
	 * up, it is dismissed after more than 10 seconds and the sequence moves on.
	 */
	private Runnable showTooltip = new Runnable(){
		public void run(){
			try
			{
				if (!isShowingTip)
				{
					if (tipShowing == ID_SAMPLE_TIP)
					{
						int res = showSampleAnswerTip();
						if (res ==1)
							tipShowing ++;
						// gotIT stores the tip as seen and itself advances tipShowing, so the next
						// check runs straight away.
						if (res == 2)
						{
							gotIT(ID_SAMPLE_TIP);
						}
					}
					if (tipShowing == ID_RECORD_TIP)
					{
						int res = showRecordTip();
						if (res == 1)
							tipShowing ++;
						if (res == 2)
						{
							gotIT(ID_RECORD_TIP);
						}
					}
					if (tipShowing == ID_PLAY_TIP)
					{
						int res = showPlayTip();
						if (res == 1)
							tipShowing ++;
						if (res == 2)
							gotIT(ID_PLAY_TIP);
					}				
					if (tipShowing == ID_SWIPE_LEFT_TIP)
					{
						int res = showSwipeTip();
						if (res == 1)
							tipShowing ++;
						if (res == 2)
						{
							gotIT(ID_SWIPE_LEFT_TIP);
							gotIT(ID_SWIPE_RIGHT_TIP);
							// Each gotIT call adds one, taking tipShowing from 3 to 5; this sets
							// it back to 4, the value that ends the sequence.
							tipShowing = ID_SWIPE_LEFT_TIP + 1;
						}
					}
					// Also reposts after a tip was shown (result 0), so the else branch can later
					// time that balloon out.
					if (tipShowing < ID_SWIPE_LEFT_TIP + 1)
						tipHandler.postDelayed(showTooltip, 15000);				
				}
				else
				{
					// Whole seconds since the balloon appeared; for example, a tip shown 11 s ago
					// gives 11 and is dismissed.
					long timeDiff = (new Date().getTime() - tipShownTime.getTime()) / 1000;
					if (timeDiff > 10)
					{
						if (tipShowing == ID_SAMPLE_TIP)
							quickActionSampleAnswer.dismiss();
						else
							if (tipShowing == ID_RECORD_TIP)
								quickActionRecord.dismiss();
							else
								if (tipShowing == ID_PLAY_TIP)
									quickActionPlay.dismiss();
								else
									if (tipShowing == ID_SWIPE_LEFT_TIP)
										quickActionSwipe.dismiss();
						// A timed-out tip is not stored as seen, so its stored state is only what
						// its show method wrote before displaying it.
						tipShowing ++;
						isShowingTip = false;
						// After a timeout the chain continues only in the tablet layout; otherwise
						// it stops here.
						if (isTabletLandscape)
							tipHandler.postDelayed(showTooltip, 12000);
					}
					else
						tipHandler.postDelayed(showTooltip, 12000);
						
						
				}
			}catch(Exception ex)
			{
				
			}
		}
	};

	/**
	 * Set by each show method when its balloon appears; read by showTooltip to time it out.
	 */
	Date tipShownTime;
	
	ProgressBar sampleProgressBar;
	WebView sampleWebView;

	TextView txtNumFeedback;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_part2);
		
		//save the app id in global vars
		GlobalVars.updateAppID();
		//restore the current page
		if (savedInstanceState!=null)
			currentPage = savedInstanceState.getInt("CurrentPage");

		//load list of cards
		lvCards = (ListView)findViewById(R.id.listViewPart2); 
		//get cards
		IEDatabaseHandler db = new IEDatabaseHandler(this);
		// Read synchronously before the adapter is built, so every later index into Cards refers
		// to this list.
		Cards = db.getListOfCueCards();
		db.close();
		//set card list to the list array
		mAdapter = new Part2Adapter(this,Cards);
        lvCards.setAdapter(mAdapter);
        lvCards.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				//show card details
				try{
					IECueCard c = mAdapter.getItem(position);
					// In the tablet layout, tapping the row already on screen does nothing; in the
					// phone layout every tap opens the details. A disabled card leaves currentPage
					// unchanged and opens the store.
					if ((currentPage!= position)||(!isTabletLandscape))
					{
						if (c.isCueCardEnabled())
							currentPage = position;
						showDetails(c);
					}
				}catch(Exception ex){
					
				}
			}
        });
        //init top bar
        initActionBar();
        initTipBalloons();
        // init buttons
        btnPlay = (Button)findViewById(R.id.buttonPart2DetailsPlay);
        // Only the tablet-landscape layout contains this button, so its presence selects the mode.
        if (btnPlay!=null){		
    		isTabletLandscape = true;
    		try{
    			getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON ); 
    		}catch(Exception ex){
    			
    		}
    		// This sets currentPage to -1 before the pager exists, so the check below moves the
    		// pager to the first card.
    		initControls4TabletLand();
    		if (currentPage<0)
    			currentPage = 0;
			gotoPage(currentPage);
			// Sets the Model answer button of the card shown
			getQuestionsWithSampleAnswers();
			//set no ads
			mNoAds = GlobalVars.gNoAdForCueCards|| GlobalVars.gNoAdForTests||GlobalVars.gNoAdForTopic1;
			// Ads stay off when an ad was clicked less than gBetweenClicks milliseconds ago;
			// clearAds records that time.
			long elapsed = System.currentTimeMillis()-GlobalVars.gLastTimeClickOnAd;
			if (elapsed < GlobalVars.gBetweenClicks)
				mNoAds = true;
			//show ads
        	if (!mNoAds){
				adMob = (AdView) findViewById(R.id.ad_p2_tablet);
				if (adMob != null){
		            AdRequest adRequest = new AdRequest.Builder().build();
					// Leaving the app through the banner counts as an ad click and switches ads
					// off.
					adMob.setAdListener(new AdListener() {  
					   public void onAdLeftApplication() {
						   clearAds();
					   }  
					});					
	    	    	adMob.loadAd(adRequest);
				}
				mHandler = new Handler();
				interstitial = new InterstitialAd(this);
				interstitial.setAdUnitId(GlobalVars.myAdInterstitialID);
				interstitial.setAdListener( new AdListener() {
					public void onAdLeftApplication() {
						clearAds(); 
					}  
					// After an interstitial closes, the next one is loaded only after the delay in
					// requestNewAd.
					public void onAdClosed() {
						requestNewAd();
						super.onAdClosed();
					}
				});
				// The first interstitial load is delayed as well, and mNoAds stays true until it
				// starts.
				requestNewAd();  			
        	}
			
		}else
			isTabletLandscape = false;
        // The follow-up button is looked up outside the tablet branch and handled whichever layout
        // has it.
        btnFollowUp = (Button)findViewById(R.id.buttonPart2DetailsFollowUp);
        if (btnFollowUp!=null)
        {
        	btnFollowUp.setTextColor(Color.parseColor(GlobalVars.gGREEN_COLOR));
        	btnFollowUp.setOnClickListener( new OnClickListener(){
				@Override
				public void onClick(View v) {
					showFollowUp();
				}
        	});
        }
        
        // The answer-count fetch runs in both layouts; the sample-answer fetch above runs only in
        // the tablet layout.
        updateCardsInfo();
	}

	/**
	 * Blocks showInterstitials until the delayed runnable starts a new load. It needs mHandler,
	 * which onCreate creates just before the first call.
	 */
	private void requestNewAd(){
		mNoAds = true;
		mHandler.postDelayed(runnable, GlobalVars.MilliSecsBetweenAds1);
	}

	/**
	 * A disabled card opens the store. An enabled card moves the pager in the tablet layout or, in
	 * the phone layout, opens the details activity with its CardID and clears currentPage.
	 */
	private void showDetails(IECueCard c){
    	if (!c.isCueCardEnabled())
    		showInAppBilling(c.CueCardName);
    	else
    	{
    		if (isTabletLandscape)
			{
    			gotoPage(currentPage);
			}
    		else{
    			currentPage = -1;
				Intent intent = new Intent(this,Part2DetailsActivity.class);
				intent.putExtra("CardID", c.CueCardID);			
				startActivityForResult(intent,CUE_CARD_DETAILS);
    		}
		}
	}
	
	/**
	 * Opens the store for part 2 and waits for its result, which onActivityResult uses to reload
	 * the cards.
	 */
	private void showInAppBilling(String cardName){
		//load inappbilling activity
		Intent intent = new Intent( this, IEStoreActivity.class );
		Bundle b = new Bundle();
    	b.putInt("PartNo", 2);
		intent.putExtras(b);
		startActivityForResult(intent, IE_STORE);
	}

	/**
	 * Replaces Cards with fresh database objects, then runs both server fetches again so
	 * model-answer flags and answer counts are applied to the new objects.
	 */
	public void updateUi() {
		//refresh the iecuecards list before setting to adapter		 
		IEDatabaseHandler db = new IEDatabaseHandler(this);
		Cards = db.getListOfCueCards();
		db.close();
		mAdapter.setData(Cards);
		updateCardsInfo();
		getQuestionsWithSampleAnswers();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if ((requestCode == CUE_CARD_DETAILS) && (resultCode == RESULT_OK)){
			updateUi();
		}
		
		if ((requestCode == IE_STORE) && (resultCode == RESULT_OK)){
			updateUi();
		}
	}
	   
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
    	if (isTabletLandscape)
    		getMenuInflater().inflate(R.menu.part2_details, menu);
        return true;
    }
    
    @Override
	protected void onSaveInstanceState(Bundle outState) {
		// Restored in onCreate; only currentPage survives a recreation.
		outState.putInt("CurrentPage", currentPage);
		super.onSaveInstanceState(outState);
	}
    
	@SuppressLint("InlinedApi")
	private void lockOrientation(){ 
    	switch (getResources().getConfiguration().orientation) { 
    	case Configuration.ORIENTATION_LANDSCAPE: 
    		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
    			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); 
    		else{
    			int rotation = getWindowManager().getDefaultDisplay().getRotation(); 
    			if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) 
    				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); 
    			else
    				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE); 
    		}
    		break;
    	case Configuration.ORIENTATION_PORTRAIT: 
    		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
    			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
    		else{
    			int rotation = getWindowManager().getDefaultDisplay().getRotation(); 
    			if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270) 
    				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
    			else
    				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT); 
    		}
    		break;
    	} 
	}

    /**
     * Builds only the sample-answer balloon, which is anchored to the list and needed in both
     * layouts; the other balloons are built in initControls4TabletLand.
     */
    private void initTipBalloons(){
		tipHandler = new Handler();
		tipShowing = ID_SAMPLE_TIP;
		ActionItem answerItem = new ActionItem(ID_SAMPLE_TIP,	
				"Topics with sample answers are denoted by a green A icon", 
				getResources().getDrawable(R.drawable.answers));
		quickActionSampleAnswer = new QuickAction(this, 0);
		quickActionSampleAnswer.addActionItem(answerItem);
		quickActionSampleAnswer.setOnActionItemClickListener(new OnActionItemClickListener(){
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				// The action id equals the tip id, so tapping the message stores that tip as seen.
				gotIT(actionId);
			}
		});

    }

	@SuppressLint("InlinedApi")
    protected void initControls4TabletLand(){
       	lockOrientation();
		btnRecord = (Button)findViewById(R.id.buttonPart2DetailsRecord);
		tvRecordStatus = (TextView)findViewById(R.id.textViewPart2DetailsRecordStatus);
		tvPage = (TextView)findViewById(R.id.textViewPart2DetailsPage);
		
        tvRecordStatus.setText("");        
		btnAnswer = (Button)findViewById(R.id.buttonPart2DetailsAnswer);
		btnPlay.setOnClickListener( new View.OnClickListener(){
			@Override
			public void onClick(View v){
				// Using a control clears its tip flag, so a pending tip for it is stored as seen
				// rather than shown.
				need2ShowPlayTip = false;
		    	if (!isPlaying)
		    		play();
				else
					stopPlaying();
			}
		});
		btnRecord.setOnClickListener( new View.OnClickListener(){
			@Override
			public void onClick(View v){
				need2ShowRecordTip = false;
		    	if (!isRecording)
					startRecording();
				else
					stopRecording();
			}
		});
		btnAnswer.setOnClickListener( new View.OnClickListener(){
			@Override
			public void onClick(View v){
				btnAnswerHandler();
			}
		});
		// The pager starts without a page; onCreate then moves it to the restored or first card
		// through gotoPage.
		currentPage = -1;
		initialisePaging();
        //set the current volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // On volume 0, 1 or 2, two toasts warn that replays may be hard to hear.
        if (currentVolume < 3){
        	Toast.makeText(this, "Your volume is too LOW. You may not hear the replays well", Toast.LENGTH_LONG).show();
        	Toast.makeText(this, "Please turn your phone's volume UP", Toast.LENGTH_LONG).show();
        }
        
		ActionItem recordItem = new ActionItem(ID_RECORD_TIP,	
				"Press Record Answer button to start recording your answer\n(Got it - Tap the message to dismiss it)", 
				getResources().getDrawable(R.drawable.ic_info));
		quickActionRecord = new QuickAction(this, 1);	
		quickActionRecord.addActionItem(recordItem);
		quickActionRecord.setOnActionItemClickListener(new OnActionItemClickListener(){
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				gotIT(actionId);
			}
		});
		
		ActionItem playItem = new ActionItem(ID_PLAY_TIP,	
				"After recording your answer, tap Review Answer button to review it\n(Got it - Tap the message to dismiss it)", 
				getResources().getDrawable(R.drawable.ic_info));
		quickActionPlay = new QuickAction(this, 1);	
		quickActionPlay.addActionItem(playItem);
		quickActionPlay.setOnActionItemClickListener(new OnActionItemClickListener(){
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				gotIT(actionId);
			}
		});
		
		ActionItem swipeItemL = new ActionItem(ID_SWIPE_LEFT_TIP,	
				"Swipe left to go to previous question", 
				getResources().getDrawable(R.drawable.ic_swipe_left));
		ActionItem swipeItemR = new ActionItem(ID_SWIPE_RIGHT_TIP,	
				"Swipe right to go to next question\n(Got it - Tap the message to dismiss it)", 
				getResources().getDrawable(R.drawable.ic_swipe_right));
		quickActionSwipe = new QuickAction(this, 1);	
		quickActionSwipe.addActionItem(swipeItemL);
		// One balloon carries both swipe hints; tapping either item stores the single swipe tip as
		// seen.
		quickActionSwipe.addActionItem(swipeItemR);
		quickActionSwipe.setOnActionItemClickListener(new OnActionItemClickListener(){
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				gotIT(actionId);
			}
		});
		
        btnUpload = (Button)findViewById(R.id.buttonPart2DetailsUpload);
        btnUsersAnswers = (Button)findViewById(R.id.buttonPart2DetailsUsersAnswer); 
        btnUpload.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				btnUploadHandler();
			}
        });
        
        btnUsersAnswers.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				btnUsersAnswersHandler();
			}
        });
        
        txtNumFeedback = (TextView)findViewById(R.id.textViewPart2DetailsFeedback);
        // Hidden until a count arrives from the server.
        if (txtNumFeedback!=null){
        	txtNumFeedback.setText("");
        	txtNumFeedback.setVisibility(View.INVISIBLE);
        }
        // The refresh is posted to the main looper, so it runs after onCreate has set currentPage
        // through gotoPage; run inline, it would read Cards at index -1.
        updateGUI();        
	}
    
	@Override
	protected void onResume() {
    	super.onResume();
    	if (isTabletLandscape)
    	{
	    	// The first tip check comes 10 s after each resume; onPause removes it so repeated
	    	// resumes do not stack runs.
	    	if (tipShowing < ID_SWIPE_LEFT_TIP + 1)
	    		if (tipHandler!=null)
	    			tipHandler.postDelayed(showTooltip, 10000);
	        //ads
	        if(!mNoAds)
	        	if (adMob!=null)
		        	adMob.resume();
    	}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) { 
		case android.R.id.home:
    		// Up navigation shows an interstitial, if one is loaded, before closing the screen.
    		showInterstitials();			
			finish(); 
			break ;		
		case R.id.part2_details_prev:
			prev();
			break;
		case R.id.part2_details_next:
			next();
			break;
		default:
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	@SuppressLint("NewApi")
	private void initActionBar(){
		final int sdkVersion = Build.VERSION.SDK_INT;
		try{
			if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
				ActionBar ac;
				ac =getActionBar();
				if (ac!=null)
					ac.setDisplayHomeAsUpEnabled(true);
			}	
		}catch(Exception ex){
			
		}
	}

    @SuppressLint("NewApi")
	private void initialisePaging() {

        mPagerAdapter = new Part2PagerAdapter(super.getSupportFragmentManager(), Cards);
        mPager = (ViewPager) super.findViewById(R.id.viewpagerPart2);
        mPager.setAdapter(mPagerAdapter);
        // Keeps the list, the page label and the buttons in step with the pager whether the user
        // swipes or gotoPage moves it.
        mPager.setOnPageChangeListener(new OnPageChangeListener(){
			@Override
			public void onPageSelected(int position) {
				currentPage = position;
				mAdapter.setRowSelected(currentPage);
				lvCards.smoothScrollToPosition(currentPage);
				updateGUI();
				// Every page change is a chance to show a loaded interstitial.
				showInterstitials();
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Runs during any scroll, including gotoPage's animated move, so a page change
				// always stops review or recording and clears the status text first.
				need2ShowSwipeTip = false;
                tvRecordStatus.setText("");
                if (isPlaying) stopPlaying();
                if (isRecording) stopRecording();
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}        	
        });
	}
    
	/**
	 * Updates the index, list highlight and pager together; the pager's onPageSelected then
	 * repeats the list update and may show an interstitial.
	 */
	private void gotoPage(int pos){
		currentPage = pos;
		mAdapter.setRowSelected(currentPage);
		lvCards.smoothScrollToPosition(currentPage);
		//load the page
		mPager.setCurrentItem(currentPage,true);
		updateGUI();
	}

	private void next(){
		// Wraps past the end; with 5 cards, next from index 4 goes to 0.
		int pos = currentPage + 1;
		if (pos>=Cards.size())
			pos = 0;
		gotoPage(pos);
	}

	private void prev(){
		// Wraps before the start; with 5 cards, prev from index 0 goes to 4.
		int pos = currentPage - 1;
		if (pos<0)
			pos = Cards.size()-1;
		gotoPage(pos);		
	}

	private void showFollowUp(){
		// Guards against -1 and stale indexes, since the phone layout clears currentPage.
		if ((currentPage>=0)&&(currentPage<=Cards.size()-1)){
			IECueCard card = Cards.get(currentPage);
			if (isTabletLandscape)
			{
				// Media is stopped before leaving, because the follow-up screen is opened on top
				// of this one.
				if (isPlaying)
					stopPlaying();
				if (isRecording)
					stopRecording();
				// The tablet layout opens Part1Activity with the card's topic as part 3; the phone
				// layout opens PracticeDetailsActivity and also passes the topic name.
				Intent intent = new Intent(this,Part1Activity.class);
				Bundle b = new Bundle();
				b.putInt("TopicID",card.CueCardTopicID);
				b.putInt("PartNo", 3);
				intent.putExtras(b);
				startActivity(intent);
			}
			else
			{
				Intent intent = new Intent(this, PracticeDetailsActivity.class);
				Bundle b = new Bundle();
				b.putInt("TopicID",card.CueCardTopicID);
				b.putString("Topic", card.TopicName);
				b.putInt("PartNo", 3);
				intent.putExtras(b);
		        startActivity(intent);  
			}
		}
	}

    private void stopPlaying(){
    	// Without a player nothing has played, so the flags and buttons are left as they are.
    	if (myplayer!=null){
    		try{
    			if (myplayer.isPlaying())
    			{
    				myplayer.stop();                   
    			}
    		}catch(IllegalStateException ex){
    			
    		}
        	// Reset even when not playing, so the next play can set a new data source. The
        	// buttons come back also when the recording has played to its end.
        	myplayer.reset();
        	isPlaying = false;
        	updateGUI();
    	}
    }

    private void play(){
		// The player is created once and reused; reset below clears whatever it last played.
		initPlayer();
        IECueCard q =  Cards.get(currentPage);
    	String sFileName = q.getWavePath();
        try {
        	// The flag is set before prepare so that updateGUI sees playing on success; any
        	// failure clears it again.
        	isPlaying = true;
            myplayer.reset();
            myplayer.setDataSource(sFileName);
            // Prepares synchronously on the main thread. The completion listener calls
            // stopPlaying, which resets the player and restores the buttons.
            myplayer.prepare();
            myplayer.start();
        } catch (Exception e) {
        	isPlaying = false;
        }
        updateGUI();
    }

    /**
     * Creates the player once and attaches a completion listener that hands the end of playback to
     * stopPlaying.
     */
    private void initPlayer(){
    	if (myplayer==null){
    		myplayer = new MediaPlayer();
        	myplayer.setOnCompletionListener(new OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    stopPlaying();
                }
            });
        	myplayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
				@Override
				public void onPrepared(MediaPlayer mp) {
				}
            });
        	myplayer.setOnVideoSizeChangedListener( new MediaPlayer.OnVideoSizeChangedListener() {
					@Override
					public void onVideoSizeChanged(MediaPlayer mp, int width,
							int height) {
						
					}
            	});
    	}
    	
    }

	/**
	 * Posts to the main looper, so it is safe to call from the recording Timer thread. Recording
	 * disables review and model answer; playing disables record and model answer; when idle,
	 * review is enabled only if the card has a recorded file and model answer only if the card has
	 * one.
	 */
	private void updateGUI() {
		{
			if (isTabletLandscape){
				Handler refresh = new Handler(Looper.getMainLooper());
				refresh.post(new Runnable() {
					public void run(){
						if (isRecording){
							btnRecord.setText("Stop Recording");
							btnRecord.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_mic_green, 0, 0, 0);
							btnPlay.setEnabled(false);
							btnPlay.setTextColor(Color.parseColor(GlobalVars.gDISABLETEXT_COLOR));
							btnAnswer.setEnabled(false);
							btnAnswer.setTextColor(Color.parseColor(GlobalVars.gDISABLETEXT_COLOR));
						}
						else
						{
							btnRecord.setText("Record Answer");
							btnRecord.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_mic_red, 0, 0, 0);
							if (!isPlaying)
							{
								// Reached only when neither recording nor playing; the
								// play-section block below repeats the model-answer and count
								// checks for the same state.
								IECueCard q =  Cards.get(currentPage);
								//enable or disable the play button if the file exist
								if (q.hasRecordedFile())
								{
									btnPlay.setEnabled(true);
									btnPlay.setTextColor(Color.parseColor(GlobalVars.gGREEN_COLOR));
								}
								else
								{
									btnPlay.setEnabled(false);
									btnPlay.setTextColor(Color.parseColor(GlobalVars.gDISABLETEXT_COLOR));
								}
								//enable or disable model answer button
								if (q.HasModelAnswer)
								{
									btnAnswer.setEnabled(true);
									btnAnswer.setTextColor(Color.parseColor(GlobalVars.gGREEN_COLOR));
								}
								else
								{
									btnAnswer.setEnabled(false);
									btnAnswer.setTextColor(Color.parseColor(GlobalVars.gDISABLETEXT_COLOR));
								}
								if (txtNumFeedback!=null){
									// The count shown here is the stored value; the request
									// started at the end of this refresh can replace it.
									txtNumFeedback.setText(String.valueOf(q.NumOnlineAnswers));
									if (q.NumOnlineAnswers>0)
										txtNumFeedback.setVisibility(View.VISIBLE);
									else
										txtNumFeedback.setVisibility(View.GONE);
								}
									
							}
						}
						
						//play button
						if (isPlaying)
						{
							btnPlay.setText("Stop Playing");
							btnPlay.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_stop, 0, 0, 0);
							btnRecord.setEnabled(false);
							btnRecord.setTextColor(Color.parseColor(GlobalVars.gDISABLETEXT_COLOR));
							btnAnswer.setEnabled(false);
							btnAnswer.setTextColor(Color.parseColor(GlobalVars.gDISABLETEXT_COLOR));
						}
						else
						{
							btnPlay.setText("Review Answer");
							btnPlay.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_play, 0, 0, 0);
							if (!isRecording)
							{
								btnRecord.setEnabled(true);
								btnRecord.setTextColor(Color.parseColor(GlobalVars.gGREEN_COLOR));
								IECueCard q =  Cards.get(currentPage);
								//enable or disable model answer button
								if (q.HasModelAnswer)
								{
									btnAnswer.setEnabled(true);
									btnAnswer.setTextColor(Color.parseColor(GlobalVars.gGREEN_COLOR));
								}
								else
								{
									btnAnswer.setEnabled(false);
									btnAnswer.setTextColor(Color.parseColor(GlobalVars.gDISABLETEXT_COLOR));
								}
								if (txtNumFeedback!=null){
									txtNumFeedback.setText(String.valueOf(q.NumOnlineAnswers));
									if (q.NumOnlineAnswers>0)
										txtNumFeedback.setVisibility(View.VISIBLE);
									else
										txtNumFeedback.setVisibility(View.GONE);
								}
							}
						}
						//update page and share buttons
						String page = String.valueOf(currentPage+1)+"/"+String.valueOf(Cards.size());
						tvPage.setText(page);
						updateButtonsState();
						// Each refresh starts a new count request; showNumAnswers ignores a reply
						// for a card that is no longer current.
						getNumOnlineAnswers();
					}
				});
			}
		}
	}
	
    /**
     * Called from the UI, from onPause and from the Timer thread once MAX_TIME is passed. The
     * recorder is released and cleared, so the next startRecording builds a new one.
     */
    private void stopRecording(){
    	if (recorder != null){
    		try{
	    		// MediaRecorder.stop throws when called in the wrong state or when nothing was
	    		// recorded; both cases are absorbed and release still runs.
	    		recorder.stop();
	    		recorder.reset();
    		}catch(IllegalStateException ex){
    			
    		}catch(RuntimeException ex){
    			
    		} finally {
	    		recorder.release(); // Now the object cannot be reused
    		}
    		recorder = null;
    	}
        isRecording = false;
        // Stops the once-a-second ticks so no further status updates or stop calls follow.
        if (recorderTimeout != null)
        	recorderTimeout.cancel();
        
        // Shows the last length the timer measured, for example "12s recorded.".
        updateRecordingStatus(lenRecorded, true);
        updateGUI();
        // The time limit stops the recording from the Timer thread: the list is changed on the
        // main thread.
        final int page = currentPage;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
        	public void run() {
        		mAdapter.setDonePracticsing(page);
        	}
        });
    }
    
    /**
     * Posted to the main looper because the Timer thread calls it every second.
     */
    private void updateRecordingStatus(final int secs, final boolean stopped){
		Handler refresh = new Handler(Looper.getMainLooper());
		refresh.post(new Runnable() { 
			public void run() {
				if (stopped)
					tvRecordStatus.setText(String.valueOf(secs)+"s recorded.");
				else
					tvRecordStatus.setText("Recording..."+String.valueOf(secs)+"s");
			}
		});
    }

	/**
	 * Both disclaimer actions store that the disclaimer was seen and then load the model answer.
	 */
	private void onCloseDisclaim(boolean notshowagain){
			IEDatabaseHandler db = new IEDatabaseHandler(this); 
			db.updateModelAnswerDisclaim();
			db.close();
		
		playModelAnswer();
		
	}

	private void btnAnswerHandler(){
		need2ShowAnswerTip = false;
		IEDatabaseHandler db = new IEDatabaseHandler(this);
		// The disclaimer appears only while the database reports 0.
		int needNotShow = db.NeedNotShowModelAnswerDisclaim(); 
		db.close();
		if (needNotShow==0)
		{
			final Dialog d = new Dialog(this);
			d.requestWindowFeature(Window.FEATURE_NO_TITLE);
			d.setContentView(R.layout.dialog_answer_disclaim);
			Button dialogOK = (Button)d.findViewById(R.id.buttonDisclaimOK);
			CheckBox chkDoNotShow = (CheckBox)d.findViewById(R.id.checkBoxDisclaimGotIt);
			// Ticking the checkbox acts like pressing OK: it stores the choice, plays and closes.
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
		else
			playModelAnswer();
	}
	
	/**
	 * Builds the model-answer dialog once and reuses it; each call reloads the web page for the
	 * current card.
	 */
	private void playModelAnswer(){
        IECueCard q =  Cards.get(currentPage);
    	//use web view
    	if (q.HasModelAnswer){
    		if (modelAnswerDialog==null){
    			modelAnswerDialog = new Dialog(this);
    			modelAnswerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    			modelAnswerDialog.setContentView(R.layout.dialog_sample_answer);
    			modelAnswerDialog.setCancelable(false);
    			Button dialogClose = (Button)modelAnswerDialog.findViewById(R.id.buttonSampleDialogClose);
    			dialogClose.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Blanks the page before hiding, so the next show starts from an empty
						// view while the new page loads.
						sampleWebView.loadUrl("about:blank");
						modelAnswerDialog.dismiss();
					}
                });
    			sampleProgressBar = (ProgressBar)modelAnswerDialog.findViewById(R.id.progressBarSampleDialog);
    			sampleWebView = (WebView)modelAnswerDialog.findViewById(R.id.webViewSampleDialog);
    			WebSettings webSettings=sampleWebView.getSettings();
    			// The sample-answer page relies on JavaScript; MyWebViewClient keeps its links
    			// inside this view.
    			webSettings.setJavaScriptEnabled(true);
    			sampleWebView.setWebViewClient(new MyWebViewClient());
    			sampleWebView.setWebChromeClient(new MyWebChromeViewClient());
    		}
    		sampleProgressBar.setVisibility(View.VISIBLE);
			// The parameters are appended directly to gSampleAnswersURL, so that base must already
			// end ready for a query, for example with "?"; the card id fills questionid.
			String url = GlobalVars.gSampleAnswersURL +"username="+GlobalVars.gUserName+"&questionid="+q.CueCardID+"&PartNo=2&a="+GlobalVars.gAppID;
			sampleWebView.loadUrl(url);
    		modelAnswerDialog.show();
    	}
	}
	
	private void startRecording(){
    	// Any recording marks this screen's result as OK for whatever started it.
    	setResult(RESULT_OK);
    	isRecording = true;
    	initRecorder();
    	//get the cue card object
    	startRecordTime = new Date();
    	lenRecorded = 0;
    	new IEDatabaseHandler(this);
        IECueCard q =  Cards.get(currentPage);
        //remove uploaded info
        q.RemoveUploadedInfo();
    	String FileName = q.getWavePath();
    	try {
    		recorder.setOutputFile(FileName);
            recorder.prepare();
            recorder.start();
            // The card is marked practised only when the recorder has started without throwing.
            q.markDonePractising(this);
        } catch (Exception e) {
        	isRecording = false;
        }
        
        if (isRecording)
        {
        	// A cancelled Timer cannot be scheduled again, so each recording gets a new one and
        	// any old one is cancelled first.
        	if (recorderTimeout == null)
        		recorderTimeout = new Timer();
        	else
        	{
        		recorderTimeout.cancel();
        		recorderTimeout = new Timer();
        	}
        	// First tick after 1 s, then every second, measuring from startRecordTime.
        	recorderTimeout.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					//when timeout = maxtime stop recorder
					lenRecorded = (int) (new Date().getTime() - startRecordTime.getTime())/1000;
					updateRecordingStatus(lenRecorded,false);
					if (lenRecorded>MAX_TIME)
						stopRecording();
				}        		
        	},1000,1000);
        }
        else
        	tvRecordStatus.setText("Error starting recording agent");
        updateGUI();    	
    }

    /**
     * Reuses a live recorder after reset. MediaRecorder needs the audio source set before the
     * output format and the format before the encoder, which is the order used here.
     */
    private void initRecorder(){
        if (recorder==null)
    	    recorder = new MediaRecorder();
        recorder.reset();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // gSampleRate is passed as given.
        recorder.setAudioSamplingRate(GlobalVars.gSampleRate);
    }

	@Override
	protected void onPause() {
    	try{
    		if (isTabletLandscape)
    		{
    			if (tipHandler != null)
    				tipHandler.removeCallbacks(showTooltip);
    			// Only one balloon is up at a time; dismissing all of them covers whichever it is.
    			if (isShowingTip){
    				quickActionPlay.dismiss();
    				quickActionRecord.dismiss();
    				quickActionSwipe.dismiss();
    			}		
				if(!mNoAds)
					if (adMob!=null)
						adMob.pause();
    		}
    		if (isShowingTip)
    			quickActionSampleAnswer.dismiss();
    	}catch(Exception ex){
    		
    	}
    	try{
			if (isPlaying)
			{
				stopPlaying();
			}
			// Clears the status so an old "Recording..." text is not left on screen.
			tvRecordStatus.setText("");
			if (isRecording)
			{
				stopRecording();
			}
			updateGUI();
    	}catch(Exception ex)
    	{
    		
    	}
    	if (modelAnswerPlayer!=null)
    	{
    		try{
    			if (modelAnswerPlayer.isPlaying()){
    				modelAnswerPlayer.stop();
    				btnStopPlayingAnswer.setText("Play");
    			}
    		}catch(IllegalStateException ex){
    			
    		}
    	}
    	super.onPause();
    }
    
	@Override
	protected void onDestroy() {  
    	// Releases the player; after release it cannot be used again.
    	if (myplayer != null){
    		try{
        		if (myplayer.isPlaying()) 
        			myplayer.stop();
    		}catch(IllegalStateException ex){
    			
    		}
    		myplayer.reset();
    		myplayer.release(); // Now the object cannot be reused
    	}
        if (recorder != null)
        {
        	try{
        		recorder.stop();
        		recorder.reset();
        	}catch(IllegalStateException ex){
        		
        	}catch(RuntimeException ex){
    			
        	} finally {
        		recorder.release(); // Now the object cannot be reused
        	}
        	recorder = null;
        }
        try{
        	// Drops a pending interstitial load so it does not run after the activity is gone.
        	if (mHandler != null)
    			mHandler.removeCallbacks(runnable);
        }catch(Exception ex){
        	
        }
		// mNoAds is also true while an interstitial is pending, so the banner is checked itself.
		if (adMob!=null)
			adMob.destroy();
 		
        // Releases the orientation lock set by lockOrientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		super.onDestroy();
	}

	/**
	 * Switches ads off after a click on an ad and records the time, which onCreate compares with
	 * gBetweenClicks.
	 */
	private void clearAds(){
		//remember when the ad was clicked
		GlobalVars.gLastTimeClickOnAd = System.currentTimeMillis();
		mNoAds = true;
		// A pending interstitial load would turn ads back on.
		if (mHandler != null) mHandler.removeCallbacks(runnable);
		if (adMob != null){
			try{
				adMob.destroy();			
				// The banner is also hidden so its space is not left showing a destroyed view.
				adMob.setVisibility(View.GONE);
			}catch(Exception ex){
			}
		}
	}
	
	/**
	 * Shows a loaded interstitial unless ads are off or a reload is pending.
	 */
	private void showInterstitials(){
		if (!mNoAds) {
			try{
				if (interstitial!=null)
					if (interstitial.isLoaded()) {
						// Each display adds two minutes to the shared delay before the next load;
						// for example, 60,000 ms becomes 180,000 ms.
						GlobalVars.MilliSecsBetweenAds1 += 120000; 
						interstitial.show();
					}
			}catch(Exception ex){
				
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		//ads
		showInterstitials();
		super.onBackPressed();
		
	}

	/**
	 * Keeps link navigation inside the dialog's WebView, hides the progress bar when a page
	 * finishes, and replaces a failed page with a built-in message.
	 */
	private class MyWebViewClient extends WebViewClient {  
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) { 
			// Loading the URL here and returning true keeps the page out of an external browser.
			view.loadUrl(url);  
            return true;  
		}
		@Override  
		public void onPageFinished(WebView view, String url)  
		{  
			sampleProgressBar.setVisibility(View.GONE);   
            super.onPageFinished(view, url);  
		}

		@Override  
		public void onPageStarted(WebView view, String url, Bitmap favicon) {  
			super.onPageStarted(view, url, favicon);  
		}
		/**
		 * Android 6.0 (API 23) and later report errors through this form; the form below serves
		 * older versions.
		 */
		@TargetApi(Build.VERSION_CODES.M)
	    @Override
	    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			// Only an error of the page itself, not of an image or script in it, replaces it.
			if (request.isForMainFrame()) {
				String errorMsg = "<html><body><b>Aw, Snap. Error connecting to IE Home server</b><br>";
				errorMsg+="It wasn't me. It would be because: <br>";
				errorMsg+="<ul><li>You were not connected to the internet</>";
				errorMsg+="<li>Our server was offline (to be updated - be sure that we are working hard to get it back online soon)</li>";
				errorMsg+="<li>Of something else!!!</li>";
				errorMsg+="</body></html>"; 
				view.loadData(errorMsg, "text/html", null);
			}
		}
		
		@Override
		public void onReceivedError (WebView view, int errorCode, String description, String failingUrl){
			String errorMsg = "<html><body><b>Aw, Snap. Error connecting to IE Home server</b><br>";
			errorMsg+="It wasn't me. It would be because: <br>";
			errorMsg+="<ul><li>You were not connected to the internet</>";
			errorMsg+="<li>Our server was offline (to be updated - be sure that we are working hard to get it back online soon)</li>";
			errorMsg+="<li>Of something else!!!</li>";
			errorMsg+="</body></html>"; 
			view.loadData(errorMsg, "text/html", null);
		}
	}
	
	/**
	 * Adds nothing beyond the default progress handling.
	 */
	private class MyWebChromeViewClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
		}
	}
	
	/**
	 * Returns 1 when the stored tip was already seen, 2 when the user has used the model-answer
	 * button and 0 when the balloon is shown. Before showing, it raises the stored count by 2;
	 * gotIT later sets it to 1.
	 */
	private int showSampleAnswerTip(){
		int showed =1;
		IEDatabaseHandler db = new IEDatabaseHandler(this);
		IETip sampleTip = db.getIETip("sampleA");
		if (sampleTip.hasTipShown()){
				db.close();
		}
		else
		{
			if (!need2ShowAnswerTip)
			{
				db.close();
				showed = 2;
			}
			else
			{
				sampleTip.Shown += 2;
				sampleTip.updateTipShown(this);
				db.close();
				isShowingTip = true;
				tipShownTime = new Date();
				// While the activity is finishing, the balloon is skipped but the tip is still
				// stored and flagged as showing, so the 10-second timeout clears it.
				if (!isFinishing())
					quickActionSampleAnswer.show(lvCards);
				showed = 0;
			}
		}
		return showed;
	}
	
	/**
	 * Same contract as showSampleAnswerTip, for the record button, anchored to btnRecord.
	 */
	private int showRecordTip(){
		int showed = 1;
		IEDatabaseHandler db = new IEDatabaseHandler(this);
		IETip recordTip = db.getIETip("record");
		if (recordTip.hasTipShown()){
				db.close();
		}
		else
		{
			
			if (!need2ShowRecordTip)
			{
				db.close();
				showed = 2;
			}
			else
			{
				recordTip.Shown += 2;
				recordTip.updateTipShown(this);
				db.close();
				isShowingTip = true;
				tipShownTime = new Date();
				if (!isFinishing())
					quickActionRecord.show(btnRecord);
				showed = 0;
			}
		}
		return showed;
	}
	
	/**
	 * Same contract, for the review button, anchored to btnPlay.
	 */
	private int showPlayTip(){
		int showed = 1;
		IEDatabaseHandler db = new IEDatabaseHandler(this);
		IETip playTip = db.getIETip("play");
		if (playTip.hasTipShown()){
				db.close();
		}
		else
		{
			
			if (!need2ShowPlayTip)
			{
				db.close();
				showed = 2;
			}
			else
			{
				playTip.Shown += 2;
				playTip.updateTipShown(this);
				db.close();
				isShowingTip = true;
				tipShownTime = new Date();
				if (!isFinishing())
					quickActionPlay.show(btnPlay);
				showed = 0;
			}
		}
		return showed;
	}
	
	/**
	 * Same contract, for swiping; the balloon with both swipe hints is anchored to the pager.
	 */
	private int showSwipeTip(){
		int showed = 1;
		IEDatabaseHandler db = new IEDatabaseHandler(this);
		IETip swipeTip = db.getIETip("swipe");
		if (swipeTip.hasTipShown()){
			db.close();
		}
		else
		{
			if (!need2ShowSwipeTip)
			{
				db.close();
				showed = 2;
			}
			else
			{
				swipeTip.Shown += 2;
				swipeTip.updateTipShown(this);
				db.close();
				tipShownTime = new Date();
				isShowingTip = true;
				if (!isFinishing())
					quickActionSwipe.show(mPager);
				showed = 0;
			}
		}
		return showed;
	}
	
	/**
	 * Stores a tip as seen (Shown = 1) and advances the sequence. Both swipe ids write the same
	 * "swipe" record.
	 */
	private void gotIT(int tipId){
		IEDatabaseHandler db = new IEDatabaseHandler(this);
		if (tipId == ID_SAMPLE_TIP)
		{
			IETip tip = db.getIETip("sampleA");
			tip.Shown = 1;
			tip.updateTipShown(this);
		}
		if (tipId == ID_RECORD_TIP)
		{
			IETip tip = db.getIETip("record");
			tip.Shown = 1;
			tip.updateTipShown(this);
		}
		if (tipId == ID_PLAY_TIP)
		{
			IETip tip = db.getIETip("play");
			tip.Shown = 1;
			tip.updateTipShown(this);
		}
		if (tipId == ID_SWIPE_LEFT_TIP)
		{
			IETip tip = db.getIETip("swipe");
			tip.Shown = 1;
			tip.updateTipShown(this);
		}		
		if (tipId == ID_SWIPE_RIGHT_TIP)
		{
			IETip tip = db.getIETip("swipe");
			tip.Shown = 1;
			tip.updateTipShown(this);
		}
		db.close();
		// Advancing here lets showTooltip move on after a tap, without waiting for the timeout.
		tipShowing ++;
		isShowingTip = false;
	}

	/**
	 * Does nothing while recording. An already shared card only refreshes the buttons; a recorded
	 * card opens the progress dialog and starts the upload; otherwise a reminder to record first
	 * appears.
	 */
	private void showUploadDialog(){
		if (!isRecording)
		{
			IECueCard q =  Cards.get(currentPage);
			if (q.hasUploaded())
				updateButtonsState();
			else
			{
				if (q.hasRecordedFile())
				{
					if (uploadDialog==null){
						uploadDialog = new Dialog(this);
						uploadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						uploadDialog.setContentView(R.layout.dialog_upload_answer);
						uploadDialog.setCancelable(false);
						uploadCloseButton = (Button)uploadDialog.findViewById(R.id.buttonDialogUploadAnswerClose);
						uploadCloseButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								uploadDialog.dismiss();
							}
			            });
						uploadStatusBar = (ProgressBar)uploadDialog.findViewById(R.id.progressDialogUploadAnswer);
						uploadStatusBar.setMax(100);
						uploadStatusText = (TextView)uploadDialog.findViewById(R.id.textViewDialogUploadStatus);
					}
					//user Progress bar and show dialog
					uploadCloseButton.setVisibility(View.GONE);
					uploadStatusText.setText("");
					uploadStatusBar.setProgress(0);
					uploadDialog.show();
					doUploadAnswer(q);
				}
				else
				{
					if (recordRemindDialog == null){
						recordRemindDialog = new Dialog(this);
						recordRemindDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						recordRemindDialog.setContentView(R.layout.dialog_record_remind);
						recordRemindDialog.setCancelable(false);
						btnRecordRemindDialogClose = (Button)recordRemindDialog.findViewById(R.id.buttonDialogRecordRemindClose);				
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
		}		
	}
	
	/**
	 * Three steps in order: register a name, accept the terms, then upload. The OK handlers of the
	 * registration and terms dialogs call this again, so one tap leads through all steps.
	 */
	private void btnUploadHandler(){
		//if userName is empty => show register dialog
		if (GlobalVars.gUserName.trim().length()==0)
			showUserRegDialog();
		else 
			if (!GlobalVars.gHasShownTOU)
				showTOU();
			else
				showUploadDialog();
	}

	private void showUserRegDialog(){
		if (userRegDialog==null)
		{
			userRegDialog = new Dialog(this);
			userRegDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			userRegDialog.setContentView(R.layout.dialog_user_registration);
			userRegDialog.setCancelable(false);
			Button dialogCancel = (Button)userRegDialog.findViewById(R.id.buttonUserRegistrationCancel);
			dialogCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					userRegDialog.dismiss();
				}
            });
			Button dialogOK = (Button)userRegDialog.findViewById(R.id.buttonUserRegistrationOK);
			final EditText txtUserName = (EditText)userRegDialog.findViewById(R.id.editTextUserRegistrationName);	
			final TextView txtStatus = (TextView)userRegDialog.findViewById(R.id.textViewUserRegistrationStatus);
			txtUserName.requestFocus();
			dialogOK.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A valid name closes the dialog and calls the upload handler again, which
					// moves on to the terms step.
					if (createUserName(txtUserName.getText().toString().trim()))
					{
						userRegDialog.dismiss();
						btnUploadHandler();
					}
					else
					{
						txtStatus.setTextColor(Color.RED);
						txtStatus.setText("Please enter a valid name");
					}
				}
            });
			userRegDialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);			
		}
		userRegDialog.show();
	}
	
	/**
	 * Accepts only letters, digits and spaces, with a trimmed length strictly between
	 * MIN_NAME_LENGTH and MAX_NAME_LENGTH. The user name adds "_" and the current milliseconds,
	 * such as "Test User_12345", and the globals change only after the database accepts it.
	 */
	private boolean createUserName(String fullName){
		boolean hasCreated = false;
		if (!fullName.isEmpty()){
			String displayName = fullName.trim();
			if (displayName.matches("[A-Za-z0-9 ]+")){
				if (displayName.length()<GlobalVars.MAX_NAME_LENGTH)
					if (displayName.length()>GlobalVars.MIN_NAME_LENGTH){
						//valid name 
						//create user name
						long Tag = System.currentTimeMillis();
						String userName = displayName + "_"+String.valueOf(Tag);
						//now - update GlobalVars and db
						IEDatabaseHandler db = new IEDatabaseHandler(this);
						if (!db.createUser(displayName,String.valueOf(Tag), userName)){
							//db error
							db.close();
						}
						else
						{
							//ok
							db.close();
							GlobalVars.gUserTag = String.valueOf(Tag);
							GlobalVars.gUserName = userName;
							GlobalVars.gUserDisplayName = displayName;
							hasCreated = true;
						}
					}
			}
		}
		return hasCreated;
	}
	
	/**
	 * Refuses files over 10,000,000 bytes; otherwise it posts the file with the user name, card
	 * id, part 2 and app id, and reports progress and the server's answer in the upload dialog.
	 */
	private void doUploadAnswer(final IECueCard question){
		//do upload
		RequestParams params = new RequestParams();
		//check 1st - the size of the file
		File myFile = new File(question.getWavePath());
		if (myFile.length()>10000000L){
			if (uploadDialog!=null){
				uploadStatusText.setText("Aw, SNAP! File too big to upload");
				uploadCloseButton.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			try {
				params.put("answer", myFile);
			} catch (IOException e) {
			}
			AsyncHttpClient client = new AsyncHttpClient();
			params.put("username", GlobalVars.gUserName);
			params.put("questionid", String.valueOf(question.CueCardID));
			params.put("partNo", 2);
			params.put("a", GlobalVars.gAppID);
			client.post(GlobalVars.gUploadAnswerURL, params, new JsonHttpResponseHandler(){
				@Override
				public void onProgress(long bytesWritten, long totalSize) {
					if (uploadStatusBar!=null)
					{
						// Progress as a whole percent, clamped to 0..100; 2,500,000 of 10,000,000
						// bytes gives 25.
						long percentage = bytesWritten*100/totalSize;
						if (percentage>100)
							percentage = 100;
						if (percentage<0)
							percentage = 0;
						uploadStatusBar.setProgress((int)percentage);
						String status = "Uploading...("+String.valueOf(bytesWritten)+"/"+String.valueOf(totalSize)+")";
						uploadStatusText.setText(status);
					}
				}

				@Override
				public void onSuccess(int statusCode, org.apache.http.Header[] headers, JSONObject response){
					// Without a Status field the reply counts as an error and the default message
					// is shown.
					int Status = -1;
					String err = "Aw, SNAP! Error uploading file.";
					try {
						Status = response.getInt("Status");
						err = response.getString("StatusText");
					} catch (JSONException e) {
					}
					if (Status<0){
						//something wrong happened
						if ((Status == -2)||(Status == -4))
							GlobalVars.gCanViewWithoutUpload = true;
						if (uploadCloseButton!=null){
							uploadCloseButton.setVisibility(View.VISIBLE);
							uploadStatusText.setText(err);
						}
					}
					else{
						//succeeded - close the dialog and update questioninfo
						if (uploadDialog!=null){
							uploadStatusText.setText("Uploaded Successfully");
							uploadDialog.dismiss();
							// Only a success marks the card uploaded, which turns the share button
							// to "Shared".
							question.uploadFinished();
							updateButtonsState();
						}
					}
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse){
					if (uploadCloseButton!=null){
						uploadCloseButton.setVisibility(View.VISIBLE);
						uploadStatusText.setText("Aw, SNAP! Something went wrong");
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, String s, Throwable throwable){
					uploadStatusText.setText("Aw, SNAP! Something went wrong connecting to IE Server");
					uploadCloseButton.setVisibility(View.VISIBLE);
				}
			}); 
			
		}
	}

	/**
	 * Reminds the user to share before viewing others' answers; "now" restarts the upload chain
	 * from its first step.
	 */
	private void showUploadRemindDialog(boolean hasRecorded){
		if (uploadRemindDialog==null)
		{
			uploadRemindDialog = new Dialog(this);
			uploadRemindDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			uploadRemindDialog.setContentView(R.layout.dialog_upload_remind);
			uploadRemindDialog.setCancelable(false);
			Button dialogCancel = (Button)uploadRemindDialog.findViewById(R.id.buttonUploadRemindLater);
			dialogCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					uploadRemindDialog.dismiss();
				}
            });
			Button dialogOK = (Button)uploadRemindDialog.findViewById(R.id.buttonUploadRemindNow);
			dialogOK.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					uploadRemindDialog.dismiss();
					//call upload
					btnUploadHandler();
				}
            });
		}
				
		uploadRemindDialog.show();
	}

	/**
	 * Others' answers open only after this card was shared or when viewing without upload is
	 * allowed; otherwise the share reminder appears.
	 */
	private void btnUsersAnswersHandler(){
		IECueCard q =  Cards.get(currentPage);
		if ((!q.hasUploaded())&&(!GlobalVars.gCanViewWithoutUpload))
			showUploadRemindDialog(q.hasRecordedFile());
		else
			showReviewsForQuestion(q);
	}
	
	private void showReviewsForQuestion(IECueCard q){
		Intent intent = new Intent(this,QuestionReviewActivity.class);
		intent.putExtra("PartNo", 2);
		intent.putExtra("QuestionID", q.CueCardID);
		startActivity(intent);
	}
	
	/**
	 * Share shows "Shared" in green once uploaded, yellow when a recording is ready and gray when
	 * there is none. The others'-answers button is green when viewing is allowed and otherwise
	 * follows the share color.
	 */
	private void updateButtonsState(){
		IECueCard q =  Cards.get(currentPage);
		if (q.hasUploaded()){
			btnUpload.setText("Shared");
			btnUpload.setTextColor(Color.parseColor(GlobalVars.gGREEN_COLOR));
			btnUsersAnswers.setTextColor(Color.parseColor(GlobalVars.gGREEN_COLOR));
		}
		else
		{
			btnUpload.setText("Share");
			if (q.hasRecordedFile())
			{
				btnUpload.setTextColor(Color.parseColor(GlobalVars.gYELLOW_COLOR));
				if(GlobalVars.gCanViewWithoutUpload)
				{
					btnUsersAnswers.setTextColor(Color.parseColor(GlobalVars.gGREEN_COLOR));
				}
				else
				{
					btnUsersAnswers.setTextColor(Color.parseColor(GlobalVars.gYELLOW_COLOR));
				}
			}
			else
			{
				btnUpload.setTextColor(Color.parseColor(GlobalVars.gGRAY_COLOR));
				if(GlobalVars.gCanViewWithoutUpload)
				{
					btnUsersAnswers.setTextColor(Color.parseColor(GlobalVars.gGREEN_COLOR));
				}
				else
				{
					btnUsersAnswers.setTextColor(Color.parseColor(GlobalVars.gGRAY_COLOR));
				}
			}
		}
	}

	private void showTOU(){
		if (TOUDialog==null)
		{
			TOUDialog = new Dialog(this);
			TOUDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			TOUDialog.setContentView(R.layout.dialog_upload_termsofuse);
			TOUDialog.setCancelable(false);
			Button dialogCancel = (Button)TOUDialog.findViewById(R.id.buttonTermsOfUseCancel);
			dialogCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TOUDialog.dismiss();
				}
            });
			Button dialogOK = (Button)TOUDialog.findViewById(R.id.buttonTermsOfUseOK);
			dialogOK.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Accepting stores the choice and calls the upload handler again, which now
					// reaches the upload step.
					TOUDialog.dismiss();
					TOUAgreed();
					btnUploadHandler();
				}
            });
		}
				
		TOUDialog.show();
	}
	
	/**
	 * Sets the flag for this run and stores it in the database.
	 */
	private void TOUAgreed(){
		GlobalVars.gHasShownTOU = true;
		IEDatabaseHandler db = new IEDatabaseHandler(this);
		db.TOUAgreed();
		db.close();
	}
	
	/**
	 * Marks cards whose id appears in the comma list; ids are compared as trimmed strings. It only
	 * sets HasModelAnswer, never clears it, so an empty or failed reply leaves the cards as they
	 * were.
	 */
	private void updateNumSamples(String qids){
		String ids[] = qids.split(",");
		for (IECueCard q : Cards)
		{
			for (String qid : ids)
			{
			    if (String.valueOf(q.CueCardID).equalsIgnoreCase(qid.trim()))
			    {
			    	q.HasModelAnswer = true;
			    	break;
			    }
			}
		}
		// An empty reply splits into one empty id that matches no card, so the list is not
		// redrawn.
		if (!qids.isEmpty())		
		    mAdapter.notifyDataSetChanged();
		// The model-answer button is refreshed directly, because updateGUI may have run before
		// this reply arrived.
		if (isTabletLandscape)
		{
			IECueCard q =  Cards.get(currentPage);
			//enable or disable model answer button
			if (q.HasModelAnswer)
			{
				btnAnswer.setEnabled(true);
				btnAnswer.setTextColor(Color.parseColor(GlobalVars.gGREEN_COLOR));
			}
			else
			{
				btnAnswer.setEnabled(false);
				btnAnswer.setTextColor(Color.parseColor(GlobalVars.gDISABLETEXT_COLOR));
			}
		}
	}
	
    /**
     * Fetches the number of shared answers for the current card; every failure passes qid -1,
     * which hides the count.
     */
    private void getNumOnlineAnswers(){
    	IECueCard q =  Cards.get(currentPage);
    	AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("username", GlobalVars.gUserName);
		params.put("questionid", q.CueCardID);
		params.put("a", GlobalVars.gAppID);
        client.post(GlobalVars.gGetNumAnswersURL, params, new JsonHttpResponseHandler(){
 			@Override
 			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
 				try {
 					int qid = response.getInt("qid"); 
 					int NumAnswers = response.getInt("NumAnswers");
 					showNumAnswers(qid,NumAnswers);
 				}catch (JSONException e) {
 					showNumAnswers(-1,0);
 				}
 			}
 			@Override
 			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse){
 				showNumAnswers(-1,0);
 			}
 			@Override
 			public void onFailure(int statusCode, Header[] headers, String s, Throwable throwable){
 				showNumAnswers(-1,0);
 			}
 		}); 			
    }
    
    private void showNumAnswers(int qid, int num){
    	if (qid==-1)
    	{
    		//not available
			if (txtNumFeedback!=null){
				txtNumFeedback.setText("");
				txtNumFeedback.setVisibility(View.INVISIBLE);
			}
    	}
    	else
    	{
    		//got it - compare with current Question
        	IECueCard q =  Cards.get(currentPage);
        	// A reply for a card other than the current one, for example one that arrives after a
        	// swipe, is dropped.
        	if (q.CueCardID==qid)
        	{
    			if (txtNumFeedback!=null){
    				txtNumFeedback.setText(String.valueOf(num));
    				txtNumFeedback.setVisibility(View.VISIBLE);
    			}        		
        	}
    	}
    }
   
	/**
	 * cuecardlist is a comma list of card ids with sample answers and cuecardnumanswers a ";" list
	 * of "id,count" pairs. With "3, 7" and "3,12;7,4", cards 3 and 7 get HasModelAnswer and counts
	 * 12 and 4.
	 */
	private void updateCardsInfo(String cuecardlist, String cuecardnumanswers){
	       	if ((cuecardlist.length()!=0)||(cuecardnumanswers.length()!=0))
	       	{
	       		String cardinfos[] = cuecardnumanswers.split(";");
	       		String ids[] = cuecardlist.split(",");
	       		for (IECueCard card : Cards)
	       		{
	       			String tid = String.valueOf(card.CueCardID);
	       			for (String id : ids)
	       			{
	       				if (id.trim().equalsIgnoreCase(tid))
	       				{
	       					card.HasModelAnswer = true;
	       					break;
	       				}
	       			}
	       			for (String s : cardinfos)
	       			{
	       				String CardAnswers[] = s.split(",");
	       				// Entries without exactly two parts are skipped; a count that is not a
	       				// number is taken as 0.
	       				if (CardAnswers.length==2)
	       				{
	       					String CardID = CardAnswers[0].trim();
	       					int NumAnswers = 0;
	       					try{
	       						NumAnswers = Integer.parseInt(CardAnswers[1].trim());
	       					} catch(NumberFormatException ex){}
	       					if (CardID.trim().equalsIgnoreCase(String.valueOf(card.CueCardID)))
	       					{
	       						card.NumOnlineAnswers = NumAnswers;
	       						break;
	       					}
	       				}
	       			}
	       		}
	       				
	       		mAdapter.notifyDataSetChanged();
	       	}
	}
	
	
	/**
	 * Fetches sample-answer and answer-count info for all part-2 cards; errors pass empty strings,
	 * which leave the cards unchanged.
	 */
	private void updateCardsInfo(){
		  	AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			params.put("username", GlobalVars.gUserName);
			params.put("partno", 2);
			params.put("a", GlobalVars.gAppID);
	        client.post(GlobalVars.gGetInfoForTopicsURL, params, new JsonHttpResponseHandler(){
	        	@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					try {
						String TopicIDs = response.getString("TopicList");
						String NumAnswers = response.getString("TopicListNumAnswers");
						updateCardsInfo(TopicIDs,NumAnswers);
					} catch (JSONException e) {
						updateCardsInfo("","");
					 } 
				}
				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse){
					updateCardsInfo("","");
				}
				@Override
				public void onFailure(int statusCode, Header[] headers, String s, Throwable throwable){
					updateCardsInfo("","");
				}
			}); 			
	}
	
	/**
	 * Fetches the ids of part-2 questions that have sample answers; every failure passes an empty
	 * list, which changes nothing.
	 */
	private void getQuestionsWithSampleAnswers(){
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("username", GlobalVars.gUserName);
		params.put("partno", 2);
		params.put("a", GlobalVars.gAppID);
        client.post(GlobalVars.gGetQuestionsWithSamplesURL, params, new JsonHttpResponseHandler(){
        	@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					String qids = response.getString("QuestionList");
					updateNumSamples(qids);
				} catch (JSONException e) {
					updateNumSamples("");
				} 
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse){
				updateNumSamples("");
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, String s, Throwable throwable){
				updateNumSamples("");
			}
		}); 			

	}
}
