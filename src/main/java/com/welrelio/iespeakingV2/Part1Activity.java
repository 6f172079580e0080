/*
 * Lists speaking-practice topics for part 1 or part 3 from the local database. It either opens a
 * details screen for the chosen topic or, when the layout also holds a question list, shows that
 * topic's questions in a pager beside the topics. In this two-pane mode the user can record an
 * answer per question, play it back, open a web sample answer in a dialog, upload the recording,
 * and see counts of online answers fetched over HTTP. The button handlers, pager listener and
 * recording timer share isRecording, isPlaying and currentPage, and updateGUI redraws every button
 * from them on the main looper. A Handler-posted runnable shows usage tips one after another, and
 * banner and interstitial ads run only while mNoAds is false.
 */
package com.welrelio.iespeakingV2;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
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
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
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
import com.welrelio.modelv2.IEDatabaseHandler;
import com.welrelio.modelv2.IEQuestion;
import com.welrelio.modelv2.IETip;
import com.welrelio.modelv2.IETopic;
import com.welrelio.quickaction.ActionItem;
import com.welrelio.quickaction.QuickAction;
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

public class Part1Activity extends FragmentActivity {
	

	static final String TAG = "Part1Activity";
	ListView lvPart1Questions;
	ListView lvPart1Topics;

	/**
	 * Created only in initControls4TabletLand on the main thread, so it exists only in two-pane
	 * mode; runnables posted to it from the recording timer's thread run on the main thread.
	 */
	private Handler GUIHandler;
	TextView txtNumFeedback;
	private Button btnUpload, btnUsersAnswers,btnPlay,btnRecord,btnAnswer;
	private Button uploadCloseButton;
	private Button btnRecordRemindDialogClose;
	private TextView tvRecordStatus;
	private TextView tvPage;
	private ProgressBar uploadStatusBar;
	private TextView uploadStatusText;
	Dialog uploadDialog = null;
	Dialog userRegDialog = null;
	Dialog uploadRemindDialog = null;
	Dialog recordRemindDialog = null;
	Dialog TOUDialog = null;

	/**
	 * A value of 1 selects the part 1 topics, questions and a 120-second limit; any other value
	 * selects part 3 and 180 seconds.
	 */
	private int PartNo = 1;
	

	/**
	 * Request code for the details screen; onActivityResult tells it apart from IE_STORE, whose
	 * value is 2.
	 */
	private int PART1_DETAILS = 1;
	int TextChangeMonitor = 0;

	/**
	 * Set in onCreate from whether the layout contains the question list; most recording, tip and
	 * ad features run only when it is true.
	 */
	private boolean isTabletLandscape = false;

	/**
	 * Index into questions of the page on screen; it stays -1 until gotoPage runs, and updateGUI,
	 * play, upload and answer handlers all index questions with it.
	 */
	private  int currentPage  = -1;

	//Model answers
	MediaPlayer modelAnswerPlayer = null;

	Dialog modelAnswerDialog = null;
	private Button btnStopPlayingAnswer;
	

	MediaPlayer myplayer= null;
	MediaRecorder recorder = null;	

	/**
	 * Recording limit in seconds, replaced in onCreate; the timer stops a recording on the first
	 * tick where whole elapsed seconds exceed it.
	 */
	int MAX_TIME = 180;
	boolean isRecording = false;
	boolean isPlaying = false;
	/**
	 * Its task runs on the Timer's own thread, which is why the status and GUI updates it triggers
	 * are posted to main-thread handlers.
	 */
	Timer recorderTimeout = null;

	private int TopicID = 0;
	private String Topic = "";
	/**
	 * Position in Topics of the highlighted topic, or -1 when none is chosen.
	 */
	private int TopicRowSelected = -1;

	Date startRecordTime;
	
	/**
	 * Whole seconds recorded so far; the timer thread writes it and stopRecording reports it.
	 */
	private int lenRecorded = 0;

	ArrayList<IETopic>  Topics;
	/**
	 * Questions of the topic shown in two-pane mode; null until showDetails loads a topic there.
	 */
	ArrayList<IEQuestion>  questions;

	//QuickActions
	QuickAction quickActionSampleAnswer;
	QuickAction quickActionRecord;
	QuickAction quickActionPlay;
	QuickAction quickActionSwipe;

	TabletPart1TopicQuestionAdapter mTopicAdapter;
	Part1Adapter mAdapter;
	private ViewPager mPager;
	private QuestionPagerAdapter mPagerAdapter;


	//IDs of balloons being display
	private int ID_SAMPLE_TIP = 0;
	/**
	 * These ids are attached to the balloon items and compared in gotIT to choose which stored tip
	 * to mark.
	 */
	private int ID_RECORD_TIP = 1;
	private int ID_PLAY_TIP = 2;
	private int ID_SWIPE_LEFT_TIP = 3;
	private int ID_SWIPE_RIGHT_TIP = 4;

	private Handler tipHandler;
	/**
	 * Step of the tip sequence: 0 sample answer, 1 record, 2 play, 3 swipe; 4 or more means no
	 * further tip is tried.
	 */
	int tipShowing = 1;
	/**
	 * True while a balloon from the sequence is on screen; showTooltip then only checks whether to
	 * dismiss it.
	 */
	boolean isShowingTip = false;
	Date tipShownTime;
	/**
	 * Each of these flags is cleared when the user first uses the matching feature, after which
	 * that tip is marked as seen without being displayed.
	 */
	boolean need2ShowRecordTip = true;
	boolean need2ShowPlayTip = true;
	boolean need2ShowSwipeTip = true;
	boolean need2ShowAnswerTip = true;

	//for the sample answer WebView
	WebView sampleWebView;
	ProgressBar sampleProgressBar;
	/**
	 * Counts how often sample answers were opened, for timing interstitial loads in
	 * btnAnswerHandler.
	 */
	private int mSampleViews = 0;
	
	//for the Ads
	private AdView adMob;
	/**
	 * True suppresses the banner and interstitial; it is also held true while a new interstitial
	 * waits to be loaded.
	 */
	private boolean mNoAds = false;
	private Handler adHandler;
	private Runnable runnable;
	private InterstitialAd interstitial;

	//for IN-APP billing
	static final int IE_STORE = 2;

	
	@Override
	protected void onSaveInstanceState(Bundle outState){
		// Of these four values, onCreate reads back only PartNo; the topic row is chosen again
		// from the TopicID extra.
		outState.putInt("PartNo", PartNo);
		outState.putInt("TopicID",TopicID);
		outState.putString("Topic",Topic);
		outState.putInt("TopicRowSelected",TopicRowSelected);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_part1);
		GlobalVars.updateAppID();
		
		// A saved PartNo wins over the intent extra, but the TopicID extra is still read below, so
		// the launching intent must carry extras on both paths.
		if (savedInstanceState != null)
		{
			PartNo = savedInstanceState.getInt("PartNo");
		}
		else
			PartNo = getIntent().getExtras().getInt("PartNo", 1);
		int initTopicID =  getIntent().getExtras().getInt("TopicID", -1);


		lvPart1Topics = (ListView) findViewById(R.id.listViewPart1);
		IEDatabaseHandler db = new IEDatabaseHandler(Part1Activity.this);
		if (PartNo == 1)
		{
			setTitle("Part 1");
			Topics = db.getListOfPart1Topics();
			MAX_TIME = 120;
		}
		else
		{
			setTitle("Part 3");
			Topics = db.getListOfPart3Topics();
			MAX_TIME = 180;
		}
		db.close();

		currentPage = -1;
		TopicRowSelected = -1;

		// The default of -1 means no topic is preselected. For example, an extra of 7 matching the
		// topic at index 3 gives row 3, and no match leaves -1.
		if (initTopicID >=0)
		{
			for (int i = 0 ; i<Topics.size();i++)
			{
				IETopic topic = Topics.get(i);
				if (topic.TopicID == initTopicID)
				{
					
					TopicRowSelected = i;
					break;
				}
			}
		}

		mAdapter = new Part1Adapter(this, Topics);
		lvPart1Topics.setAdapter(mAdapter);

		lvPart1Topics.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				try {
					// In two-pane mode a tap on the row already shown is ignored; on the phone
					// layout every tap opens details. A locked topic is not highlighted, and
					// showDetails sends it to the store instead.
					if (position != TopicRowSelected || !isTabletLandscape)
					{
						IETopic t = mAdapter.getItem(position);
						if (t.isTopicEnabled())
						{
							mAdapter.setRowSelected(position);
							TopicRowSelected = position;
						}
						showDetails(t);
					}
				}
				catch(Exception ex)
				{

				}
			}

		});

		initActionBar();
		initTipBalloons();
		
		lvPart1Questions = (ListView) findViewById(R.id.listViewPart1TopicQuestions);
		// The presence of this list view is what switches the screen into two-pane mode.
		if (lvPart1Questions == null)
			isTabletLandscape = false;
		else
		{
			isTabletLandscape = true;
			try
			{
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
			catch(Exception ex)
			{

			}
			lvPart1Questions.setOnItemClickListener(new OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position,
						long id) {
					try {
						if (position != currentPage)
						{
							gotoPage(position);
						}
					}
					catch(Exception ex)
					{

					}
				}

			});
			// This must run before showDetails, because showDetails hands the question adapter to
			// mPager, which is looked up here.
			initControls4TabletLand();
			// With no preselected topic the first one is shown.
			if (TopicRowSelected<0)
				TopicRowSelected = 0;
			
			mAdapter.setRowSelected(TopicRowSelected);
			IETopic t = mAdapter.getItem(TopicRowSelected);
			showDetails(t);
			
			
			// Ads are skipped when any of the three GlobalVars flags is set, or when the last ad
			// click was less than gBetweenClicks milliseconds ago.
			mNoAds = GlobalVars.gNoAdForCueCards || GlobalVars.gNoAdForTests || GlobalVars.gNoAdForTopic1;
			long elapsed = System.currentTimeMillis() - GlobalVars.gLastTimeClickOnAd;
			if (elapsed < GlobalVars.gBetweenClicks)
				mNoAds = true;
			if (!mNoAds)
			{
				adMob = (AdView) findViewById(R.id.ad_p1_tablet);
				if (adMob != null)
				{
					AdRequest adRequest = new AdRequest.Builder().build();
					// Leaving the app through the banner records the click time and removes the
					// ads.
					adMob.setAdListener(new AdListener() {
						public void onAdLeftApplication() {
								clearAds();
						}
					});
					adMob.loadAd(adRequest);
				}

				mSampleViews = 0;
				adHandler = new Handler();
				// Loading an interstitial is what turns ads back on; until this runs, requestNewAd
				// keeps mNoAds true and showInterstitials does nothing.
				runnable = new Runnable(){
					public void run(){

						try
						{
							AdRequest adRequest = new AdRequest.Builder().build();
							interstitial.loadAd(adRequest);
							mNoAds = false;
						}
						catch(Exception ex)
						{

						}
					}};

					interstitial = new InterstitialAd(this);
					interstitial.setAdUnitId(GlobalVars.myAdInterstitialID);
					interstitial.setAdListener(new AdListener() {
						public void onAdLeftApplication() {
							clearAds();
						}

						@Override
						public void onAdClosed() {
							requestNewAd();
							super.onAdClosed();
						}

					});
					requestNewAd();
			}

		}
	
		// Runs in both layouts, so the topic rows get their server counts either way.
		getTopicsInfo();
		
		
	}

	private void updateTopicsInfo(String topiclist, String topicnumanswers )
	{
		// Both strings are empty only on the failure paths, which leave the topics and adapter
		// untouched.
		if (topiclist.length() == 0 && topicnumanswers.length() == 0 )
			return;
		
		// topiclist is comma-separated topic ids and topicnumanswers is semicolon-separated
		// "id,count" pairs. For "3, 7" and "3,12;9,x", topic 3 gets NumModelAnswers 1 and
		// NumOnlineAnswers 12, topic 7 gets NumModelAnswers 1, and topic 9 gets 0 because "x" does
		// not parse.
		String [] topicinfos = topicnumanswers.split(";");
		String [] ids = topiclist.split(",");
		String TopicID;
		int NumAnswers;
		String[] TopicAnswers;
			
		for (IETopic topic : Topics)
		{
			String tid = String.valueOf(topic.TopicID);
			for (String id : ids)
			{
				if (id.trim().equalsIgnoreCase(tid))
				{
						topic.NumModelAnswers = 1;
						break;
				}
			}
			
			for (String s : topicinfos)
			{
				TopicAnswers = s.split(",");
				// Entries such as "5" or "5,2,1" are skipped rather than failing the whole list.
				if (TopicAnswers.length != 2)
					continue;
				TopicID = TopicAnswers[0].trim();
				NumAnswers = 0;
				try
				{
					NumAnswers = Integer.parseInt(TopicAnswers[1].trim());
				}
				catch(NumberFormatException ex)
				{
					NumAnswers = 0;
				}
				// Only the first pair naming a topic is applied; topics not named keep their
				// earlier values.
				if (TopicID.trim().equalsIgnoreCase(String.valueOf(topic.TopicID)) )
				{
					topic.NumOnlineAnswers = NumAnswers;
					break;
				}
			}
		}
		mAdapter.notifyDataSetChanged();
		
	}
	private void  getTopicsInfo( )
	{
		// The reply is expected to hold TopicList and TopicListNumAnswers; a missing field or a
		// failed request passes empty strings, which changes nothing.
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("username", GlobalVars.gUserName);
		params.put("partno", PartNo);
		params.put("a", GlobalVars.gAppID);
		client.post(GlobalVars.gGetInfoForTopicsURL, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					String TopicIDs = response.getString("TopicList");
					String NumAnswers = response.getString("TopicListNumAnswers");
					updateTopicsInfo(TopicIDs,NumAnswers);
				}
				catch (JSONException e1) {
					updateTopicsInfo("","");
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				updateTopicsInfo("","");
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, String s, Throwable throwable) {
				updateTopicsInfo("","");
			}
		});
	}
	

	/**
	 * Holds ads off until the runnable loads a new interstitial MilliSecsBetweenAds1 milliseconds
	 * later; adHandler exists only when ads were enabled in two-pane mode.
	 */
	private void requestNewAd()
	{
		mNoAds = true;
		adHandler.postDelayed(runnable, GlobalVars.MilliSecsBetweenAds1);
	}

	@SuppressLint("NewApi")
	private void initActionBar()
	{
		// Only platforms with an action bar show the Up arrow; onOptionsItemSelected handles it by
		// finishing.
		int sdkVersion = Build.VERSION.SDK_INT;
		try
		{
			if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
				// show the app icon as an Up button
				ActionBar ac = getActionBar();
				if (ac != null)
					ac.setDisplayHomeAsUpEnabled(true);
			}
		}
		catch(Exception ex)
		{

		}
	}
	
	private void showDetails(IETopic topic)
	{
		// The store screen is opened with PartNo only, and its OK result reloads the topics.
		if (!topic.isTopicEnabled())
		{
			//check to see have the user purchased this topic
			showInAppBilling(topic.Topic);
		}
		else
		{
			if (isTabletLandscape)
			{
				// Questions are read from the database on each topic change and both the list and
				// pager adapters are rebuilt from the new list.
				TopicID = topic.TopicID;
				Topic = topic.Topic;
				IEDatabaseHandler db = new IEDatabaseHandler(Part1Activity.this);
				if (PartNo == 1 )
					questions = db.getQuestionsOfTopic1(topic.TopicID);
				else
					questions = db.getQuestionsOfTopic3(topic.TopicID);
				
				db.close();
				mTopicAdapter = new TabletPart1TopicQuestionAdapter(this, questions);
				lvPart1Questions = (ListView) findViewById(R.id.listViewPart1TopicQuestions);
				lvPart1Questions.setAdapter(mTopicAdapter);
				TextView tvTopic = (TextView) findViewById(R.id.textViewPracticeDetailsTitle);
				tvTopic.setText(topic.Topic);
				if (mPagerAdapter == null)
				{
					mPagerAdapter = new QuestionPagerAdapter(super.getSupportFragmentManager(), questions);
					mPager.setAdapter(mPagerAdapter);
				}
				else
				{
					mPagerAdapter = new QuestionPagerAdapter(super.getSupportFragmentManager(), questions);
					mPager.setAdapter(mPagerAdapter);
				}
				// gotoPage(0) stops any recording or playback and draws the first question; an
				// empty topic skips it.
				if (questions.size() > 0) {
					gotoPage(0);
				}
				// The server reply marks which of these questions have sample answers, enabling
				// the Answer button.
				getQuestionsWithSampleAnswers();
			}
			else
			{
				// On the phone layout the details screen returns with PART1_DETAILS, and an OK
				// result reloads the topic list.
				Intent intent = new Intent(Part1Activity.this, PracticeDetailsActivity.class);
				Bundle b = new Bundle();
				b.putInt("TopicID", topic.TopicID);
				b.putString("Topic", topic.Topic);
				b.putInt("PartNo", PartNo);
				intent.putExtras(b);
				startActivityForResult(intent, PART1_DETAILS);
			}
		}
	}

	@SuppressLint("InlinedApi")
	private void lockOrientation()
	{
		//lock orientation
		switch (getResources().getConfiguration().orientation){
		case Configuration.ORIENTATION_PORTRAIT:
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			else
			{
				int rotation = getWindowManager().getDefaultDisplay().getRotation();
				// In portrait, rotation 90 or 180 requests reverse portrait; in landscape, 0 or 90
				// requests landscape and 180 or 270 reverse landscape.
				if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_180)
				{
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				}
				else
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			else
			{
				int rotation = getWindowManager().getDefaultDisplay().getRotation();
				if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90)
				{
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
				else
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			}
			break;
		default:
			break;
		}
	}

	
	private void initTipBalloons() {
		
		// Only the sample-answer balloon is built here; onResume posts the tip runnable only in
		// two-pane mode, where the other balloons exist.
		tipHandler = new Handler();

		tipShowing = 0;
		ActionItem ai = new ActionItem(ID_SAMPLE_TIP, "Topics with sample answers are denoted by a green A icon", getResources().getDrawable(R.drawable.answers));
		quickActionSampleAnswer = new QuickAction(this, 0);
		quickActionSampleAnswer.addActionItem(ai);
		//setup the action item click listener
		quickActionSampleAnswer.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {			
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				// here we can filter which action item was clicked with pos or actionId parameter
				gotIT(actionId);
			}
		});
	}


	@SuppressLint("InlinedApi")
	private void initControls4TabletLand()
	{
		lockOrientation();
		GUIHandler= new Handler();
		// The feedback count stays hidden until showNumAnswers gets a count for the question on
		// screen.
		txtNumFeedback = (TextView) findViewById(R.id.textViewPracticeDetailsFeedback);
		if (txtNumFeedback != null)
		{
			txtNumFeedback.setText("");
			txtNumFeedback.setVisibility(View.INVISIBLE);
		}


		btnUpload= (Button) findViewById(R.id.buttonPracticeDetailsUpload);
		btnUsersAnswers= (Button) findViewById(R.id.buttonPracticeDetailsUsersAnswers);
		btnUpload.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				btnUploadHandler();
			}
		});

		btnUsersAnswers.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				btnUsersAnswersHandler();
			}
		});

		btnPlay =(Button)findViewById(R.id.buttonPracticeDetailsPlay);		

		btnRecord = (Button) findViewById(R.id.buttonPracticeDetailsRecord);
		tvRecordStatus = (TextView)findViewById(R.id.textViewPracticeDetailsRecordStatus);
		tvPage = (TextView)findViewById(R.id.textViewPracticeDetailsPage);
		tvRecordStatus.setText("");

		// One button toggles playback; using it also stops the play tip from being shown later.
		btnPlay.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				need2ShowPlayTip = false;
				if (!isPlaying)
				{
					play();
				}
				else
					stopPlaying();


			}

		});

		// One button toggles recording; stopping marks the question and topic as practised.
		btnRecord.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				need2ShowRecordTip = false;
				if (!isRecording)
				{
					startRecording();
				}
				else
				{
					stopRecording();
				}
			}
		});

		btnAnswer = (Button)findViewById(R.id.buttonPracticeDetailsAnswer);
		btnAnswer.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				btnAnswerHandler();
			}
		});

		// do we have low volume?
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Below 3 on the music stream's scale, two toasts ask the user to turn the volume up.
		AudioManager audio = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		if (currentVolume < 3 )
		{
			Toast.makeText(this, "Your volume is too LOW. You may not hear the replays well",Toast.LENGTH_LONG).show();
			Toast.makeText(this, "Please turn your phone's volume UP",Toast.LENGTH_LONG).show();
		}

		ActionItem ai = new ActionItem(ID_RECORD_TIP, "Press Record Answer button to start recording your answer\n(Got it - Tap the message to dismiss it)", getResources().getDrawable(R.drawable.ic_info));
		quickActionRecord = new QuickAction(this, 1);
		quickActionRecord.addActionItem(ai);
		//setup the action item click listener
		quickActionRecord.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {			
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				// here we can filter which action item was clicked with pos or actionId parameter
				gotIT(actionId);
			}
		});

		//Now we init tip msg for Play
		ai = new ActionItem(ID_PLAY_TIP, "After recording your answer, tap Review Answer button to review it\n(Got it - Tap the message to dismiss it)", getResources().getDrawable(R.drawable.ic_info));
		quickActionPlay = new QuickAction(this, 1);
		quickActionPlay.addActionItem(ai);
		//setup the action item click listener
		quickActionPlay.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {			
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				// here we can filter which action item was clicked with pos or actionId parameter
				gotIT(actionId);
			}
		});

		// Both swipe items share one balloon, and a tap on either marks the single stored swipe
		// tip as seen.
		ActionItem aisl = new ActionItem(ID_SWIPE_LEFT_TIP, "Swipe left to go to previous question", getResources().getDrawable(R.drawable.ic_swipe_left));
		ActionItem aisr = new ActionItem(ID_SWIPE_RIGHT_TIP, "Swipe right to go to next question\n(Got it - Tap the message to dismiss it)", getResources().getDrawable(R.drawable.ic_swipe_right));

		quickActionSwipe= new QuickAction(this, 1);
		quickActionSwipe.addActionItem(aisl);
		quickActionSwipe.addActionItem(aisr);
		//setup the action item click listener
		quickActionSwipe.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {			
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				// here we can filter which action item was clicked with pos or actionId parameter
				gotIT(actionId);
			}
		});
	
		mPager = (ViewPager) super.findViewById(R.id.viewpagerPractice);
		// onPageSelected keeps currentPage, the highlighted question row and the buttons in step
		// with a swipe and may show an interstitial. Any scroll movement stops playback and
		// recording first, so nothing records across a page change.
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageSelected(int position) {
				currentPage = position;
				updateGUI();
				mTopicAdapter.setRowSelected(currentPage);
				lvPart1Questions.smoothScrollToPosition(currentPage);		
				showInterstitials();
			}
			public void onPageScrollStateChanged(int state) {

			}
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				need2ShowSwipeTip = false;
				tvRecordStatus.setText("");
				if (isPlaying)
					stopPlaying();
				if (isRecording)
					stopRecording();					
			}
		}
		);
	}	
	
	private void showInAppBilling(String topicName)
	{
		//this topic is not enabled
		Intent intent = new Intent(Part1Activity.this, IEStoreActivity.class);
		Bundle b = new Bundle();
		b.putInt("PartNo", PartNo);
		intent.putExtras(b);
		startActivityForResult(intent, IE_STORE);
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu items for use in the action bar
		if (isTabletLandscape)
		{
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.practice_details, menu);
			try
			{
				MenuItem auto = menu.findItem(R.id.practice_details_auto);
				if (auto != null)
					auto.setVisible(false);
			}
			catch(Exception ex)
			{

			}
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Up shows a loaded interstitial, if ads are on, before closing the screen.
		case android.R.id.home:
			showInterstitials();
			finish();
			break;
		case R.id.practice_details_prev:
			prev();
			break;
		case R.id.practice_details_next:
			next();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Either the details screen or the store returning OK reloads the topics, since practice
		// counts or unlocked topics may have changed.
		if (requestCode == PART1_DETAILS && resultCode == Activity.RESULT_OK)
		{
			updateUi();
		}
		if (requestCode == IE_STORE && resultCode == Activity.RESULT_OK)
		{
			updateUi();
		}
		
	}
	public void updateUi()
	{
		
		// The reloaded topics replace the adapter data and are then annotated again by
		// getTopicsInfo.
		IEDatabaseHandler db = new IEDatabaseHandler(Part1Activity.this);
		if (PartNo == 1)
			Topics = db.getListOfPart1Topics();
		else
			Topics = db.getListOfPart3Topics();
		db.close();
		
		mAdapter.setData(Topics);
		getTopicsInfo();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (isTabletLandscape)
		{
			// While tip steps remain, the tip runnable is posted 10 seconds after each resume;
			// onPause removes it again.
			if (tipShowing<4)
			{
				if (tipHandler != null)
					tipHandler.postDelayed(showTooltip,10000);
			}
			if (!mNoAds && adMob != null)
			{
				adMob.resume();
			}
		}
	}

	private void gotoPage(int pos )
	{
		// Releases the player and recorder before switching, so a recording never continues under
		// another question. Unlike stopRecording, this does not mark the question practised.
		stopRecordAndPlay();
		currentPage = pos;
		mPager.setCurrentItem(currentPage, true);
		mTopicAdapter.setRowSelected(pos);
		lvPart1Questions.smoothScrollToPosition(currentPage);
		updateGUI();		
	}

	private void next()
	{
		// Wraps around: with 5 questions, next from page 4 goes to 0 and prev from 0 goes to 4.
		int pos = currentPage +1;
		if (pos >= questions.size())
			pos = 0;
		gotoPage(pos);
	}

	private void prev()
	{
		int pos = currentPage -1;
		if (pos <0)
			pos = questions.size() -1 ;
		gotoPage(pos);
		
	}
	
	private void stopPlaying()
	{
		if (myplayer != null)
		{
			try
			{
				if (myplayer.isPlaying())
					myplayer.stop();
			}
			catch(IllegalStateException ex)
			{

			}
			// The player is reset but kept for reuse by play, whereas stopRecordAndPlay releases
			// it.
			myplayer.reset();
			isPlaying = false;
			updateGUI();
		}
	}
	
	private void play()
	{
		// Plays the file this question's recordings are written to; a missing file or any other
		// failure leaves isPlaying false, so the button goes back to Review Answer.
		initPlayer();
		IEQuestion q = questions.get(currentPage);
		String sFileName = q.getWaveFilePath();
		try
		{
			isPlaying = true;
			myplayer.reset();
			myplayer.setDataSource(sFileName);
			// prepare is synchronous, so the empty onPrepared listener plays no part in starting
			// playback.
			myplayer.prepare();
			myplayer.start();
		} 
		catch (Exception e) {
			isPlaying = false;
		}
		updateGUI();
	}
	private  void initPlayer()
	{

		if (myplayer== null)
		{
			// Created once and reused; the completion listener resets it and redraws the buttons
			// when a replay ends.
			myplayer = new MediaPlayer(); 
			myplayer.setOnCompletionListener(new OnCompletionListener()
			{ 

				public void onCompletion(MediaPlayer mp) { 
					stopPlaying();
				} 

			});  

			myplayer.setOnPreparedListener(new OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mp) {
				}
			});

			myplayer.setOnVideoSizeChangedListener(new OnVideoSizeChangedListener() {

				@Override
				public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
				}
			});
		}

	}
	private void updateGUI()
	{

		if (isTabletLandscape)
		{
			// Posting to the main looper lets stopRecording call this from the timer thread.
			Handler refresh = new Handler(Looper.getMainLooper());
			refresh.post(new Runnable() {
				public void run()
				{
					//update the recording button
					if (isRecording)
					{
						btnRecord.setText("Stop Recording");
						btnRecord.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_mic_green, 0,0, 0);
						btnPlay.setEnabled(false);
						btnPlay.setTextColor(Color.parseColor(GlobalVars.gDISABLETEXT_COLOR));
						btnAnswer.setEnabled(false);
						btnAnswer.setTextColor(Color.parseColor(GlobalVars.gDISABLETEXT_COLOR));
					}
					else
					{
						//update the recording button
						btnRecord.setText("Record Answer");
						btnRecord.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_mic_red,0, 0, 0);
						
						//and the Play button
						if (!isPlaying)
						{
							IEQuestion q = questions.get(currentPage);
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
							if (q.HasSampleAnswer)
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
					//and the playing buttons
					if (isPlaying)
					{
						btnPlay.setText("Stop Playing");
						btnPlay.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_stop,0, 0, 0);
						btnRecord.setEnabled(false);
						btnRecord.setTextColor(Color.parseColor(GlobalVars.gDISABLETEXT_COLOR));
						btnAnswer.setEnabled(false);
						btnAnswer.setTextColor(Color.parseColor(GlobalVars.gDISABLETEXT_COLOR));
					}
					else
					{
						btnPlay.setText("Review Answer");
						btnPlay.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_play,0, 0, 0);
						if (!isRecording)
						{
							btnRecord.setEnabled(true);
							btnRecord.setTextColor(Color.parseColor(GlobalVars.gGREEN_COLOR));
							IEQuestion q = questions.get(currentPage);
							
							if (q.HasSampleAnswer)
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
					// Page label is one-based, e.g. currentPage 2 of 8 questions shows "3/8".
					String page = String.valueOf(currentPage +1) +"/" + String.valueOf(questions.size());
					tvPage.setText(page);
					updateButtonsState();
					// Each redraw also sends one request for the current question's count of
					// online answers.
					getNumOnlineAnswers();
					
				}
			});
		}
	}
	
	private void stopRecording()
	{
		if (recorder != null)
		{
			try{
				// stop throws a RuntimeException when nothing has been recorded yet; the release
				// in finally runs either way.
				recorder.stop();
				recorder.reset();
			}   
			catch (IllegalStateException e)
			{ 

			}
			catch (RuntimeException e)
			{ 

			} finally {
				recorder.release();
			}
			// A null recorder makes initRecorder create a fresh one for the next recording.
			recorder = null;
		}
		isRecording = false;
		if (recorderTimeout != null)
		{
			recorderTimeout.cancel();
		}
		// Reports the last whole second counted by the timer, so a stop within the first second
		// shows "0s recorded".
		updateRecordingStatus(lenRecorded, true);
		updateGUI();
		// The question and topic rows are marked as practised whenever recording stops, including
		// a stop caused by the time limit, which comes from the Timer thread: the lists are
		// changed on the main thread.
		final int page = currentPage, row = TopicRowSelected;
		GUIHandler.post(new Runnable() {
			public void run() {
				if (questions.get(page).DonePractising == 0)
					mAdapter.incDone(row);
				mTopicAdapter.setDonePractising(page);
			}
		});
	}

	private void updateRecordingStatus(final int secs, final boolean stopped)
	{
		// The timer thread calls this every second, so the text change is moved to the main
		// thread.
		GUIHandler.post( new Runnable() {
			public void run() {
				if (stopped)
				{
					tvRecordStatus.setText(String.valueOf(secs) + "s recorded.");
				}
				else
				{
					tvRecordStatus.setText("Recording..." +  String.valueOf(secs) + "s");
				}
			}
		});
	}
	
	
	private void onCloseDisclaim(boolean notshowagain)
	{
		// store to the database
		IEDatabaseHandler db = new IEDatabaseHandler(Part1Activity.this);
		// Both the checkbox and the OK button lead here, and in either case the disclaimer flag is
		// stored before the sample answer opens.
		db.updateModelAnswerDisclaim();
		db.close();
		playModelAnswer();
	}
	
	private void btnAnswerHandler()
	{
		need2ShowAnswerTip = false;
		// Only counts while ads are on; the posted runnable loads an interstitial at once instead
		// of waiting.
		if (!mNoAds)
		{
			mSampleViews++;
			if (mSampleViews == 3 || mSampleViews == 10) // load an interstitial on the 3rd and 10th answer view
			{
				try{
					adHandler.post(runnable);
				}
				catch(Exception ex)
				{

				}

			}
			// The count goes back to 0 after the 21st view, so interstitial loads repeat every 21
			// views.
			if (mSampleViews >20)
				mSampleViews = 0;
		}
		
		IEDatabaseHandler db = new IEDatabaseHandler(Part1Activity.this);
		int needNotShow = db.NeedNotShowModelAnswerDisclaim();
		db.close();
		// A stored value of 0 shows the disclaimer first; any other value opens the sample answer
		// directly.
		if (needNotShow == 0)
		{
			final Dialog d = new Dialog(Part1Activity.this);
			d.requestWindowFeature(Window.FEATURE_NO_TITLE);
			d.setContentView(R.layout.dialog_answer_disclaim);
			Button dialogOK = (Button) d.findViewById(R.id.buttonDisclaimOK); 

			CheckBox chkDoNotShow = (CheckBox) d.findViewById(R.id.checkBoxDisclaimGotIt);
			chkDoNotShow.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onCloseDisclaim(true);
					d.dismiss();
				}
			});

			dialogOK.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onCloseDisclaim(false);
					d.dismiss();
				}
			});
			d.show();
		}
		else
		{
			playModelAnswer();
		}

		
	}

	
	private void playModelAnswer()
	{
		IEQuestion q = questions.get(currentPage);
		// Does nothing when the current question has no sample answer.
		if (q.HasSampleAnswer)
		{
			// The dialog and its WebView are built once and reused. It cannot be cancelled, so the
			// close button, which blanks the page to stop it, is the way out.
			if (modelAnswerDialog == null)
			{
				modelAnswerDialog = new Dialog(Part1Activity.this);
				modelAnswerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				modelAnswerDialog.setContentView(R.layout.dialog_sample_answer);
				modelAnswerDialog.setCancelable(false);

				Button dialogClose = (Button) modelAnswerDialog.findViewById(R.id.buttonSampleDialogClose); 
				dialogClose.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						sampleWebView.loadUrl("about:blank");
						modelAnswerDialog.dismiss();
					}
				});

				sampleProgressBar = (ProgressBar) modelAnswerDialog.findViewById(R.id.progressBarSampleDialog);
				sampleWebView = (WebView) modelAnswerDialog.findViewById(R.id.webViewSampleDialog);
				WebSettings webSettings = sampleWebView.getSettings();
				webSettings.setJavaScriptEnabled(true);
				sampleWebView.setWebViewClient(new MyWebViewClient());
				sampleWebView.setWebChromeClient(new MyWebChromeViewClient());    	        
			}
			
			sampleProgressBar.setVisibility(View.VISIBLE);
			// The user, question, part and app id are all sent as query parameters appended to the
			// base URL.
			String url = GlobalVars.gSampleAnswersURL + "username=" + GlobalVars.gUserName 
					+ "&questionid=" + q.ID + "&PartNo=" + String.valueOf(PartNo)+ "&a=" + GlobalVars.gAppID;
			
			sampleWebView.loadUrl(url);
			modelAnswerDialog.show();
		}
	}


	private void startRecording()
	{
		// Marks this screen's result as OK once a recording is attempted.
		setResult(Activity.RESULT_OK);
		isRecording = true;
		initRecorder();
		startRecordTime= new Date();
		lenRecorded = 0;

		IEQuestion q = questions.get(currentPage);
		// Recording overwrites the same file that play and upload use, so earlier upload info for
		// the question is cleared first.
		q.RemoveUploadedInfo();

		String FileName = q.getWaveFilePath();
		try{

			recorder.setOutputFile(FileName);
			recorder.prepare();
			recorder.start();
			// markDonePractising runs only after recording has actually started.
			q.markDonePractising(this);
		}
		catch (Exception e) {
			isRecording = false;
		}

		if (isRecording)
		{
			// A cancelled Timer cannot take new tasks, so each recording gets a new one.
			if (recorderTimeout== null)
			{
				recorderTimeout = new Timer();
			}
			else
			{
				recorderTimeout.cancel();
				recorderTimeout = new Timer();
			}
			
			// The first tick comes one second in, and ticks repeat every second.
			recorderTimeout.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					// Whole seconds since start, truncated: 2,750 ms gives 2. For part 1 the limit
					// of 120 is first exceeded at 121 s.
					lenRecorded = (int)(new Date().getTime() - startRecordTime.getTime()) / 1000;
					updateRecordingStatus(lenRecorded,false);
					
					// stopRecording runs here on the timer thread and cancels this timer itself.
					if (lenRecorded> MAX_TIME)
						stopRecording();
				}

			}, 1000, 1000);
		}

		else
		{
			// The recorder stays allocated and is reset by the next initRecorder.
			tvRecordStatus.setText("Error starting recording agent");
		}
		updateGUI();
	}

	private void initRecorder()
	{
		if (recorder == null)
			recorder = new MediaRecorder();

		// A reused recorder must be reset before it can be configured again.
		recorder.reset();

		// MediaRecorder needs source, then format, then encoder, in this order; the output file
		// and prepare follow in startRecording.
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4); 
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		recorder.setAudioSamplingRate(GlobalVars.gSampleRate);
	}

	private void stopRecordAndPlay()
	{
		// Unlike stopPlaying and stopRecording, this releases both objects and leaves the status
		// text, buttons and practised marks untouched.
		if (myplayer != null)
		{
			try
			{
				if (myplayer.isPlaying())
					myplayer.stop();
				myplayer.reset();
				myplayer.release();
			}
			catch(IllegalStateException ex)
			{

			}
			myplayer = null;
		}
		isPlaying = false;
		if (recorder != null)
		{
			try{
				recorder.stop();
				recorder.reset();
			}   
			catch (IllegalStateException e)
			{ 

			}
			catch (RuntimeException e)
			{ 

			} finally {
				recorder.release();
			}
			recorder = null;
		}
		isRecording = false;
		// The recording's timer stops with it, so it no longer shows or ends a recording.
		if (recorderTimeout != null)
		{
			recorderTimeout.cancel();
		}
	}

	@Override
	protected void onPause() {
		try{
			if (isTabletLandscape)
			{
				// Stops the tip sequence while paused; onResume reposts it.
				if (tipHandler != null)
					tipHandler.removeCallbacks(showTooltip);
				if (isShowingTip)
				{
					quickActionPlay.dismiss();
					quickActionRecord.dismiss();
					quickActionSwipe.dismiss();
				}
				if (!mNoAds && adMob != null)
				{
					adMob.pause();
				}
			}
			if (isShowingTip)
			{
				quickActionSampleAnswer.dismiss();
			}

		}
		catch(Exception ex)
		{

		}
		
		try
		{
			// In the phone layout tvRecordStatus is null, so this block ends at its first use and
			// the catch takes over; nothing records in that layout.
			if (isPlaying)
				stopPlaying();
			tvRecordStatus.setText("");
			// Stopping here still marks the question and topic as practised.
			if (isRecording)
				stopRecording();
			updateGUI();
		}
		catch(Exception ex)
		{

		}
		
		if (modelAnswerPlayer != null)
		{
			try
			{
				if (modelAnswerPlayer.isPlaying())
				{
					modelAnswerPlayer.stop();
					btnStopPlayingAnswer.setText("Play");
				}
			}
			catch(IllegalStateException ex)
			{

			}
		}
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		// Player and recorder are released before the activity goes away.
		stopRecordAndPlay();
		if (modelAnswerPlayer != null)
		{
			try
			{
				if (modelAnswerPlayer.isPlaying())
					modelAnswerPlayer.stop();
			}
			catch(IllegalStateException ex)
			{

			}
			try
			{
				modelAnswerPlayer.reset();
				modelAnswerPlayer.release();
				modelAnswerPlayer = null;
			}
			catch(Exception ex)
			{

			}
		}

		try
		{
			// Drops a pending interstitial load so it cannot run after destruction.
			if (adHandler!= null)
				adHandler.removeCallbacks(runnable);
		}
		catch(Exception ex)
		{

		}
		// mNoAds is also true while an interstitial is pending, so the banner is checked itself.
		if (adMob != null)
		{
			adMob.destroy();
		}
		// Gives orientation back to the sensor after lockOrientation fixed it.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		super.onDestroy();
	}

	private void clearAds()
	{
		// The stored click time makes onCreate skip ads for gBetweenClicks milliseconds on later
		// visits.
		GlobalVars.gLastTimeClickOnAd = System.currentTimeMillis();
		mNoAds = true;
		// A pending interstitial load would turn ads back on.
		if (adHandler != null) adHandler.removeCallbacks(runnable);
		if (adMob != null)
		{
			try
			{
				adMob.destroy();
				adMob.setVisibility(View.GONE); 
			}
			catch(Exception ex)
			{

			}
		}
	}

	private void showInterstitials()
	{
		// Shows nothing while mNoAds is true, which includes the wait after requestNewAd.
		if (!mNoAds)
		{
			try
			{
				if (interstitial != null && interstitial.isLoaded())
				{
					// Each interstitial shown lengthens the shared wait by 120,000 ms: a wait of
					// 60,000 becomes 180,000 for the next one.
					GlobalVars.MilliSecsBetweenAds1 += 120000;
					interstitial.show();
				}
			}
			catch(Exception ex)
			{

			}
		}
	}
	@Override
	public void onBackPressed() {
		showInterstitials();
		super.onBackPressed();
	}
	
//tooltips code
	private int showSampleAnswerTip()
	{
		// Returns 1 when the stored tip reports it was already shown, 2 when the user has already
		// used the feature, and 0 after showing the balloon now. The other three tip methods
		// follow the same contract.
		int result = 1;
		IEDatabaseHandler db = new IEDatabaseHandler(Part1Activity.this);
		IETip sampleTip = db.getIETip("sampleA");
		if (sampleTip.hasTipShown())
		{
			//stop checking this tip
			db.close();
		}
		else if (!need2ShowAnswerTip)
		{
			db.close();
			result = 2;
		}
		else 
		{
			// The stored value is raised by 2 here while gotIT sets it to 1; hasTipShown, not this
			// code, decides what either value means.
			sampleTip.Shown += 2;
			sampleTip.updateTipShown(Part1Activity.this);
			db.close();
			isShowingTip = true;
			
			tipShownTime = new Date();
			if (!isFinishing())
				quickActionSampleAnswer.show(lvPart1Topics);
			result = 0;
		}
		return result;
	}
	private int showRecordTip()
	{
		int result = 1;
		IEDatabaseHandler db = new IEDatabaseHandler(Part1Activity.this);
		IETip recordTip = db.getIETip("record");
		if (recordTip.hasTipShown())
		{
			//stop checking this tip
			db.close();
		}
		else if (!need2ShowRecordTip )
		{
			db.close();
			result = 2;
		}
		else 
		{
			recordTip.Shown += 2;
			recordTip.updateTipShown(Part1Activity.this);
			db.close();
			isShowingTip = true;
			
			tipShownTime = new Date();
			if (!isFinishing())
				quickActionRecord.show(btnRecord);
			result = 0;
		}
		return result;
	}

	private int showPlayTip()
	{
		int result = 1;
		IEDatabaseHandler db = new IEDatabaseHandler(Part1Activity.this);
		IETip playTip = db.getIETip("play");
		if (playTip.hasTipShown())
		{
			//stop checking this tip
			db.close();
		}
		else if (!need2ShowPlayTip )
		{
			db.close();
			result = 2;
		}
		else 
		{
			playTip.Shown += 2;
			playTip.updateTipShown(Part1Activity.this);
			db.close();
			isShowingTip = true;
			
			tipShownTime = new Date();
			if (!isFinishing())
				quickActionPlay.show(btnPlay);
			result = 0;
		}
		return result;
	}
	
	
	private int showSwipeTip()
	{
		int result = 1;
		IEDatabaseHandler db = new IEDatabaseHandler(Part1Activity.this);
		IETip swipeTip = db.getIETip("swipe");
		if (swipeTip.hasTipShown())
		{
			//stop checking this tip
			db.close();
		}
		else if (!need2ShowSwipeTip )
		{
			db.close();			
			result = 2;
		}
		else 
		{
			swipeTip.Shown += 2;
			swipeTip.updateTipShown(Part1Activity.this);
			db.close();
			tipShownTime = new Date();
			isShowingTip = true;
			if (!isFinishing())
				quickActionSwipe.show(mPager);
			result = 0;
		}
		return result;
	}
	private Runnable showTooltip  = new Runnable()
	{
		@Override
		public void run() {
			try
			{
				// Within one run a result of 1, or 2 through gotIT, moves tipShowing on so the
				// next step is tried at once. A result of 0 leaves tipShowing at that step with a
				// balloon up. Example: sample already shown gives 1, record already used gives 2,
				// and the play tip is then displayed at step 2.
				if (!isShowingTip)
				{
					//try to show the tip first
					if (tipShowing == 0)
					{
						int res = showSampleAnswerTip();
						if (res == 1)
							tipShowing++;
						if (res == 2)
							gotIT(ID_SAMPLE_TIP);//explicitly mark the tip as shown
					}
					if (tipShowing == 1)
					{
						int res = showRecordTip();
						if (res == 1)
							tipShowing++;
						if (res == 2)
							gotIT(ID_RECORD_TIP);//explicitly mark the tip as shown
					}
					
					if (tipShowing == 2)
					{
						int res = showPlayTip();
						if (res == 1)
							tipShowing++;
						if (res == 2)
							gotIT(ID_PLAY_TIP);//explicitly mark the tip as shown
					}
					

					if (tipShowing == 3)
					{
						int res = showSwipeTip();
						if (res== 1)
							tipShowing++;
						// gotIT runs twice here and raises tipShowing twice, so it is set back to
						// 4 to end the sequence.
						if (res== 2)
						{
							gotIT(ID_SWIPE_LEFT_TIP);
							gotIT(ID_SWIPE_RIGHT_TIP);
							tipShowing = 4;
						}
					}
					// The runnable keeps reposting itself every 15 seconds until all steps are
					// done.
					if (tipShowing<4)
						tipHandler.postDelayed(showTooltip,15000);
				}
				else
				{
					
					Date now = new Date();
					// A balloon is dismissed only after more than 10 seconds on screen; until then
					// this run just reposts itself.
					int secs = (int)(now.getTime() - tipShownTime.getTime()) / 1000;
					
					if (secs > 10)
					{
						if (tipShowing == 0)
						{
							quickActionSampleAnswer.dismiss();
						}
						else
							if (tipShowing == 1)
							{
								quickActionRecord.dismiss();
							}
						else
							if (tipShowing == 2)
							{
								quickActionPlay.dismiss();
							}
						else
							if (tipShowing == 3)
							{
								quickActionSwipe.dismiss();
							}

						// Moving past a balloon that timed out does not mark its tip as seen, so
						// that tip can be offered again on a later visit.
						tipShowing++;
						isShowingTip = false;
						if (isTabletLandscape)
							tipHandler.postDelayed(showTooltip,12000);
						
					}
					else
					{
						tipHandler.postDelayed(showTooltip,12000);
					}
				}
			}
			catch(Exception ex)
			{

			}
		}};
	
	private void gotIT(int tipId)
	{
		IEDatabaseHandler db = new IEDatabaseHandler(Part1Activity.this);
		// Both swipe ids update the same stored tip, and any id sets it to 1.
		if (tipId == ID_SAMPLE_TIP)
		{
			IETip tip = db.getIETip("sampleA");
			tip.Shown = 1;
			tip.updateTipShown(Part1Activity.this);
		}
		if (tipId == ID_RECORD_TIP)
		{
			IETip tip = db.getIETip("record");
			tip.Shown = 1;
			tip.updateTipShown(Part1Activity.this);
		}
		if (tipId == ID_PLAY_TIP)
		{
			IETip tip = db.getIETip("play");
			tip.Shown = 1;
			tip.updateTipShown(Part1Activity.this);
		}
		if (tipId == ID_SWIPE_LEFT_TIP)
		{
			IETip tip = db.getIETip("swipe");
			tip.Shown = 1;
			tip.updateTipShown(Part1Activity.this);
			
		}
		if (tipId == ID_SWIPE_RIGHT_TIP)
		{
			IETip tip = db.getIETip("swipe");
			tip.Shown = 1;
			tip.updateTipShown(Part1Activity.this);
		}
		db.close();
		
		// A balloon tap or a skipped tip moves the sequence on and frees it to show the next
		// balloon.
		tipShowing++;
		isShowingTip = false;
	}
// end tooltips code	

	//upload logic==========================================
	
	private void showUploadDialog()
	{
		// Nothing is uploaded while a recording is in progress.
		if (isRecording)
			return;
		IEQuestion q = questions.get(currentPage);

		// An already uploaded answer just refreshes the Share button.
		if (q.hasUploaded())
		{
			updateButtonsState();
			return;
		}
		if (q.hasRecordedFile())
		{
			// The progress dialog is built once; its close button is hidden until the upload ends
			// in an error.
			if (uploadDialog == null)
			{
				uploadDialog = new Dialog(Part1Activity.this);
				uploadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				uploadDialog.setContentView(R.layout.dialog_upload_answer);
				uploadDialog.setCancelable(false);
				uploadCloseButton = (Button) uploadDialog.findViewById(R.id.buttonDialogUploadAnswerClose); 
				uploadCloseButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						uploadDialog.dismiss();
					}
				});
				uploadStatusBar = (ProgressBar) uploadDialog.findViewById(R.id.progressDialogUploadAnswer);
				uploadStatusBar.setMax(100);
				uploadStatusText = (TextView) uploadDialog.findViewById(R.id.textViewDialogUploadStatus);

			}
			uploadCloseButton.setVisibility(View.GONE);
			uploadStatusText.setText("");
			uploadStatusBar.setProgress(0);					
			uploadDialog.show();
			
			//upload the answer
			doUploadAnswer(q);
		}
		else
		{
			// With nothing recorded, a reminder to record is shown instead.
			if (recordRemindDialog == null)
			{
				recordRemindDialog = new Dialog(Part1Activity.this);
				recordRemindDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				recordRemindDialog.setContentView(R.layout.dialog_record_remind);
				recordRemindDialog.setCancelable(false);
				btnRecordRemindDialogClose = (Button) recordRemindDialog.findViewById(R.id.buttonDialogRecordRemindClose); 
				btnRecordRemindDialogClose.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						recordRemindDialog.dismiss();
					}
				});
			}
			recordRemindDialog.show();
		}
	}
	private void btnUploadHandler()
	{
		// Chain of checks: no user name opens registration, the terms not yet accepted open the
		// terms dialog, and only then does the upload start. Success in either dialog calls this
		// again so the next check runs.
		if (GlobalVars.gUserName.trim().length() == 0)
		{
			//create a user account
			showUserRegDialog();
		}
		else
		{
			if (!GlobalVars.gHasShownTOU)
				showTOU();
			else	
				showUploadDialog();
		}
	}
	
	private void showUserRegDialog()
	{
		if (userRegDialog == null)
		{
			userRegDialog = new Dialog(Part1Activity.this);
			userRegDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			userRegDialog.setContentView(R.layout.dialog_user_registration);
			userRegDialog.setCancelable(false);
			Button dialogCancel = (Button) userRegDialog.findViewById(R.id.buttonUserRegistrationCancel); 
			dialogCancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					userRegDialog.dismiss();
				}
			});
			
			Button dialogOK = (Button) userRegDialog.findViewById(R.id.buttonUserRegistrationOK); 
			final EditText txtUserName = (EditText) userRegDialog.findViewById(R.id.editTextUserRegistrationName);
			final TextView txtStatus = (TextView) userRegDialog.findViewById(R.id.textViewUserRegistrationStatus);
			
			txtUserName.requestFocus();
			
			dialogOK.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// On success the dialog closes and the upload chain continues with the new
					// name.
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
			
			userRegDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);					
		}
		userRegDialog.show();
	}
	
	private boolean createUserName(String fullName)
	{
		boolean created = false;
		// Accepts letters, digits and spaces only, with a length strictly between MIN_NAME_LENGTH
		// and MAX_NAME_LENGTH.
		if (!fullName.isEmpty())
		{
			String displayName = fullName.trim();
			
			// The empty branches reject the name and leave created false.
			if (!displayName.matches("[A-Za-z0-9 ]+"))
				;
			else if (!(displayName.length() < GlobalVars.MAX_NAME_LENGTH && displayName.length() > GlobalVars.MIN_NAME_LENGTH))
				;
			else
			{
				long Tag = System.currentTimeMillis();
				// The stored user name is the display name joined to the current milliseconds,
				// e.g. "abc 12" at 1234 becomes "abc 12_1234".
				String userName = displayName + "_" + String.valueOf(Tag);
				IEDatabaseHandler db = new IEDatabaseHandler(Part1Activity.this);
				
				// The global user fields are set only when the database accepts the new user.
				if (!db.createUser(displayName, String.valueOf(Tag), userName))
				{
						db.close();
				}
				else	//successful on creating a user name 
				{
					db.close();
					created = true;
					GlobalVars.gUserTag= String.valueOf(Tag);
					GlobalVars.gUserName = userName;
					GlobalVars.gUserDisplayName = displayName;
				}
			}
		} 
		return created;
	}
	
	private void doUploadAnswer(final IEQuestion question)
	{
		RequestParams params = new RequestParams();
		File myFile = new File(question.getWaveFilePath());
		long len = myFile.length();
		if (len > 10000000) // about 10MB
		{
			// A file over the limit is reported in the dialog and no request is sent.
			if (uploadDialog != null)
			{
				uploadStatusText.setText("Aw, SNAP! File too big to upload");
				uploadCloseButton.setVisibility(View.VISIBLE);				
			}
			return;
		}
		try
		{
			// If the file cannot be attached, the request is still sent with the other fields.
			params.put("answer",myFile);
		}
		catch(IOException ex)
		{

		}
		AsyncHttpClient client = new AsyncHttpClient();
		params.put("username", GlobalVars.gUserName);
		params.put("questionid", String.valueOf(question.ID));
		params.put("partNo", PartNo);
		params.put("a", GlobalVars.gAppID);
		client.post(GlobalVars.gUploadAnswerURL, params, new JsonHttpResponseHandler() {
			@Override
			public void onProgress(long bytesWritten, long totalSize) {
				if (uploadStatusBar !=null)
				{
					// Progress as a percentage, clamped to 0 to 100: 2,500 of 10,000 bytes shows
					// 25.
					long percentage = bytesWritten * 100 / totalSize;
					if (percentage>100)
						percentage = 100;
					if (percentage<0)
						percentage = 0;
					uploadStatusBar.setProgress((int)percentage);
					String status = "Uploading...(" + String.valueOf(bytesWritten) + "/" + String.valueOf(totalSize) +")";
					uploadStatusText.setText(status);
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// A reply without Status keeps -1 and the default message, so it counts as an
				// error.
				int Status = -1;
				String err = "Aw, SNAP! Error uploading file.";
				try {
					Status = response.getInt("Status");
					err = response.getString("StatusText");

				} catch (JSONException ignored){}

				if (Status <0)
				{
					// Status -2 or -4 allows viewing other users' answers without uploading, for
					// the rest of the process.
					if (Status == -2 || Status == -4)
						GlobalVars.gCanViewWithoutUpload = true;
					if (uploadCloseButton != null)
					{
						uploadCloseButton.setVisibility(View.VISIBLE);
						uploadStatusText.setText(err);
					}
				}
				else
				{
					if (uploadDialog != null)
					{
						uploadStatusText.setText("Uploaded Successfully");
						uploadDialog.dismiss();
						// Only a non-negative Status marks the question as uploaded and turns the
						// buttons green.
						question.uploadFinished();
						updateButtonsState();
					}
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				if (uploadCloseButton != null)
				{
					uploadCloseButton.setVisibility(View.VISIBLE);
					uploadStatusText.setText("Aw, SNAP! Something went wrong");
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, String s, Throwable throwable) {
				uploadStatusText.setText("Aw, SNAP! Something went wrong connecting to IE Server");
				uploadCloseButton.setVisibility(View.VISIBLE);
			}
		});
	}
	
	private void showUploadRemindDialog(boolean hasRecorded)
	{
		if (uploadRemindDialog == null)
		{
			uploadRemindDialog = new Dialog(Part1Activity.this);
			uploadRemindDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			uploadRemindDialog.setContentView(R.layout.dialog_upload_remind);
			uploadRemindDialog.setCancelable(false);
			Button dialogCancel = (Button) uploadRemindDialog.findViewById(R.id.buttonUploadRemindLater); 
			dialogCancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					uploadRemindDialog.dismiss();
				}
			});
			
			Button dialogOK = (Button) uploadRemindDialog.findViewById(R.id.buttonUploadRemindNow); 
			dialogOK.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Upload now leads back into the registration and terms checks of
					// btnUploadHandler.
					uploadRemindDialog.dismiss();
					btnUploadHandler();
				}
			});					
		}
		uploadRemindDialog.show();
	}
	///shall we show the review for that question
	private void btnUsersAnswersHandler()
	{

		IEQuestion q = questions.get(currentPage);
		// Others' answers are shown only after this question's own answer is uploaded, unless
		// gCanViewWithoutUpload is set; otherwise the upload reminder opens.
		if (!q.hasUploaded() && !GlobalVars.gCanViewWithoutUpload)
		{
			showUploadRemindDialog(q.hasRecordedFile());
		}
		else
		{
			showReviewsForQuestion(q);
		}
	}
	
	private void showReviewsForQuestion(IEQuestion q)
	{
		Intent intent = new Intent(Part1Activity.this, QuestionReviewActivity.class);
		intent.putExtra("PartNo",PartNo);
		intent.putExtra("QuestionID", q.ID);
		startActivity(intent);
	}
	private void updateButtonsState()
	{
		// Colours: uploaded shows "Shared" in green for both buttons. Recorded but not uploaded is
		// yellow. Nothing recorded is gray. In the last two cases the users-answers button turns
		// green when gCanViewWithoutUpload is set.
		IEQuestion q = questions.get(currentPage);
		if (q.hasUploaded())
		{
			// Set upload button to greened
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

				if (GlobalVars.gCanViewWithoutUpload)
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
				if (GlobalVars.gCanViewWithoutUpload)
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

	private void showTOU()
	{
		if (TOUDialog == null)
		{
			TOUDialog = new Dialog(Part1Activity.this);
			TOUDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			TOUDialog.setContentView(R.layout.dialog_upload_termsofuse);
			TOUDialog.setCancelable(false);
			Button dialogCancel = (Button) TOUDialog.findViewById(R.id.buttonTermsOfUseCancel); 
			dialogCancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					TOUDialog.dismiss();
				}
			});
			
			Button dialogOK = (Button) TOUDialog.findViewById(R.id.buttonTermsOfUseOK); 
			dialogOK.setOnClickListener(new OnClickListener() {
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
	
	private void TOUAgreed()
	{
		// The global flag stops the terms dialog for the rest of the process, and the database
		// call stores the agreement.
		GlobalVars.gHasShownTOU = true;
		IEDatabaseHandler db = new IEDatabaseHandler(Part1Activity.this);
		db.TOUAgreed();
		db.close();
	}
	
	private void getNumOnlineAnswers() //for a given question
	{
		// The question id is sent with the request and returned as qid, which is what lets a late
		// reply for another page be ignored.
		final IEQuestion q = questions.get(currentPage);
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();

		params.put("username", GlobalVars.gUserName);
		params.put("questionid", q.ID);
		params.put("a", GlobalVars.gAppID);

		client.post(GlobalVars.gGetNumAnswersURL,params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					int qid = response.getInt("qid");
					int NumAnswers = response.getInt("NumAnswers");

					showNumAnswers(qid, NumAnswers);

				}
				catch (JSONException e1) {
					showNumAnswers(-1,0);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				showNumAnswers(-1,0);
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, String s, Throwable throwable) {
				showNumAnswers(-1,0);
			}
		});

	}



	// shows the number of online answers if they belong to the current question
	private void showNumAnswers(int qid, int num) {

		
		// An id of -1 comes from a failed or malformed reply and hides the count.
		if (qid == -1)
		{
			//try later
			if (txtNumFeedback != null)
			{
				txtNumFeedback.setText("");
				txtNumFeedback.setVisibility(View.INVISIBLE);
			}
			
		}
		else
		{
			// A topic with no questions has no page to label.
			if (questions.size() == 0)
				return;
			IEQuestion q = questions.get(currentPage);
			// The count is shown only if the reply is for the question still on screen.
			if (q.ID == qid)
			{
				if (txtNumFeedback != null)
				{
					txtNumFeedback.setText(String.valueOf(num));
					txtNumFeedback.setVisibility(View.VISIBLE);
				}
			}
		}
		
	}

	private void updateNumSamples(String qids)
	{
		// qids is a comma-separated list of question ids, e.g. "4, 9" marks questions with ID 4
		// and 9. An empty string matches nothing, and flags already set are not cleared.
		String [] ids = qids.split(",");
		IEQuestion q;
		for (	int i = 0; i<questions.size();i++)
		{
			q = questions.get(i);
			for (String qid : ids)
			{
				if (String.valueOf(q.ID).equalsIgnoreCase(qid.trim()))
				{
					q.HasSampleAnswer = true;
					break;
				}
			}
		}
		// Refreshes the Answer button directly, because this reply can arrive after updateGUI has
		// already drawn the page. A topic with no questions has no page to refresh.
		if (questions.size() == 0)
			return;
		q = questions.get(currentPage);
		if (q.HasSampleAnswer)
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
	private void getQuestionsWithSampleAnswers() 
	{
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();

		// The request names the part, not the topic, and the returned ids are matched against
		// whichever questions are loaded when the reply arrives.
		params.put("username", GlobalVars.gUserName);
		params.put("partno", PartNo);
		params.put("a", GlobalVars.gAppID);

		client.post(GlobalVars.gGetQuestionsWithSamplesURL, params,new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					String qids = response.getString("QuestionList");
					updateNumSamples(qids);

				}
				catch (JSONException e1) {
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


	private class MyWebViewClient extends WebViewClient {

		/**
		 * Links are opened inside the same WebView rather than handed to another app.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			// Also runs after an error page is loaded, so the progress bar disappears either way.
			sampleProgressBar.setVisibility(View.GONE);
			super.onPageFinished(view, url);

		}


		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {

			super.onPageStarted(view, url, favicon);
		}

		@TargetApi(Build.VERSION_CODES.M)
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
		{
			
			// Only an error of the page itself, not of an image or script in it, replaces it.
			if (request.isForMainFrame())
			{
				String errorMsg = "<html><body><b>Aw, Snap. Error connecting to IE Home server</b><br>";
				errorMsg += "It wasn't me. It would be because: <br>";
				errorMsg += "<ul><li>You were not connected to the internet</>";
				errorMsg += "<li>Our server was offline (to be updated - be sure that we are working hard to get it back online soon)</li>";
				errorMsg += "<li>Of something else!!!</li>";
				errorMsg += "</body></html>";
				// The error text replaces the page inside the sample-answer dialog.
				view.loadData(errorMsg, "text/html", null);
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{

			String errorMsg = "<html><body><b>Aw, Snap. Error connecting to IE Home server</b><br>";
			errorMsg += "It wasn't me. It would be because: <br>";
			errorMsg += "<ul><li>You were not connected to the internet</>";
			errorMsg += "<li>Our server was offline (to be updated - be sure that we are working hard to get it back online soon)</li>";
			errorMsg += "<li>Of something else!!!</li>";
			errorMsg += "</body></html>";
			view.loadData(errorMsg, "text/html", null);
		}
		
	}
	
	/**
	 * Only passes progress on to the base class; the progress bar is hidden in onPageFinished
	 * instead.
	 */
	private class MyWebChromeViewClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress)
		{
			super.onProgressChanged(view, newProgress);
		}
	}
	
}
