/*
 * Shows the cue cards from the local database in a swipeable pager and lets the user record a
 * spoken answer to the current card, replay it, open sample answers in a web dialog, share the
 * recording with a server and view other users' answers. The card list is loaded once in onCreate,
 * and currentPage, kept in step by the pager listener, picks the card every handler works on. The
 * isRecording and isPlaying flags decide the button states, which updateGUI applies on the main
 * thread before asking the server again which cards have samples and how many answers the current
 * card has. mNoAds gates banner and interstitial ads, and the showTooltip runnable steps through
 * three one-time tips on a timer.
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
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welrelio.iespeaking2.GlobalVars;
import com.welrelio.iespeaking2.R;
import com.welrelio.modelv2.IECueCard;
import com.welrelio.modelv2.IEDatabaseHandler;
import com.welrelio.modelv2.IETip;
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

/**
 * A FragmentActivity, because the pager adapter is built on the support fragment manager.
 */
public class Part2DetailsActivity extends FragmentActivity {
	/**
	 * Filled once in onCreate; list order is the pager order, and currentPage indexes into it.
	 */
	ArrayList<IECueCard> cards;
	Dialog uploadDialog = null;
	Dialog userRegDialog = null;
	Dialog uploadRemindDialog = null;
	Dialog recordRemindDialog = null;
	Dialog TOUDialog = null;
	/**
	 * Index into cards of the visible page. onPageSelected sets it, and next and prev wrap it
	 * around.
	 */
	private int currentPage = 0;

	MediaPlayer modelAnswerPlayer = null;
	Dialog modelAnswerDialog = null;
	MediaPlayer myplayer = null;
	MediaRecorder recorder = null;
	/**
	 * Limit in seconds. The timer stops a recording at the first tick where the elapsed seconds
	 * exceed it, so at about 181 s.
	 */
	int MAX_TIME = 180;

	/**
	 * Mutually exclusive UI states: while one is true, updateGUI disables the other action's
	 * button.
	 */
	boolean isRecording = false;
	boolean isPlaying = false;
	/**
	 * Fires once a second while recording. It is cancelled and replaced for each new recording.
	 */
	Timer recorderTimeout = null;
	/**
	 * A CueCardID, not a page index. initialisePaging looks up its position in cards.
	 */
	private int initialCardID = 0;
	private ViewPager mPager;
	private Part2PagerAdapter mPagerAdapter;

	private Button btnPlay;
	private Button btnRecord;
	private Button btnFollowUp;
	private Button btnAnswer;

	private TextView tvRecordStatus;
	private TextView tvPage;

	private Button btnUpload;
	private Button btnUsersAnswers;

	Date startRecordTime;
	/**
	 * Whole seconds of the current recording. The timer thread writes it, and stopRecording
	 * reports it.
	 */
	private int lenRecorded = 0;

	private InterstitialAd interstitial;
	private Handler mHandler;
	private AdView adMob;

	private Handler tipHandler;

	TextView txtNumFeedback;

	/**
	 * Ids given to the tip ActionItems and passed back to gotIT when a tip is tapped.
	 */
	private int ID_RECORD_TIP = 1;
	private int ID_PLAY_TIP = 2;
	private int ID_SWIPE_LEFT_TIP = 3;
	private int ID_SWIPE_RIGHT_TIP = 4;
	QuickAction quickActionRecord;
	QuickAction quickActionPlay;
	QuickAction quickActionSwipe;
	/**
	 * Which tip is due: 1 record, 2 review, 3 swipe, 4 or more means every tip is done.
	 */
	int tipShowing = 1;

	/**
	 * Set when a tip popup appears. showTooltip dismisses a tip that has been up for more than 10
	 * s.
	 */
	Date tipShownTime;
	boolean isShowingTip = false;

	/**
	 * Count of sample-answer presses. btnAnswerHandler uses it to time interstitial loads.
	 */
	private int mSampleViews = 0;
	/**
	 * True both when ads are turned off and while no interstitial load is pending, so it gates
	 * showing, loading and banner pause and resume.
	 */
	private boolean mNoAds = false;

	private Button btnStopPlayingAnswer;

	/**
	 * Cleared when the user presses the matching control. A due tip is then marked as understood
	 * instead of being displayed.
	 */
	boolean need2ShowRecordTip = true;
	boolean need2ShowPlayTip = true;
	boolean need2ShowSwipeTip = true;

	private Button uploadCloseButton;
	private ProgressBar uploadStatusBar;
	private TextView uploadStatusText;
	ProgressBar sampleProgressBar;
	WebView sampleWebView;
	private Button btnRecordRemindDialogClose;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.part2_details, menu);
		return true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the id the screen was opened with. initialCardID is not updated on swipes, so a
		// recreated activity reopens on that card.
		outState.putInt("CardID", initialCardID);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Ads are off when any of the three global flags is set, or when the last ad click was
		// less than gBetweenClicks milliseconds ago.
		mNoAds = GlobalVars.gNoAdForCueCards || GlobalVars.gNoAdForTests || GlobalVars.gNoAdForTopic1;
		long elapsed = System.currentTimeMillis() - GlobalVars.gLastTimeClickOnAd;
		if ( elapsed < GlobalVars.gBetweenClicks){
			mNoAds = true;
		}

		// The no-ads layout may lack the banner view, so the later lookup of adMob is
		// null-checked.
		if (mNoAds) {
			setContentView(R.layout.activity_part2_details_noads);
		} else {

			setContentView(R.layout.activity_part2_details);
		}
		GlobalVars.updateAppID();
		// Pins the current orientation, so turning the device does not recreate the activity
		// mid-recording. onDestroy restores sensor rotation.
		lockOrientation();
		// Saved state takes precedence over the launching intent. Without either, initialCardID
		// stays 0.
		if (savedInstanceState != null) {
			initialCardID = savedInstanceState.getInt("CardID");
		} else {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				initialCardID = extras.getInt("CardID");
			}
		}

		// Keeps the display awake while the user reads a card and speaks.
		try {
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} catch (Exception e) {
		}

		// Cards must be loaded before initialisePaging and updateGUI, which both index into this
		// list.
		IEDatabaseHandler db = new IEDatabaseHandler(this);
		cards = db.getListOfCueCards();
		db.close();
		btnUpload = (Button) findViewById(R.id.buttonPart2DetailsUpload);
		btnUsersAnswers = (Button) findViewById(R.id.buttonPart2DetailsUsersAnswer);
		btnUpload.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				btnUploadHandler();
			}
		});

		btnUsersAnswers.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				btnUsersAnswersHandler();
			}
		});

		txtNumFeedback = (TextView) findViewById(R.id.textViewPart2DetailsFeedback);
		// Null-checked because the view may be absent from the inflated layout. It stays hidden
		// until showNumAnswers gets a count.
		if (txtNumFeedback != null) {
			txtNumFeedback.setText("");
			txtNumFeedback.setVisibility(View.INVISIBLE);
		}

		btnPlay = (Button) findViewById(R.id.buttonPart2DetailsPlay);
		btnRecord = (Button) findViewById(R.id.buttonPart2DetailsRecord);
		tvRecordStatus = (TextView) findViewById(R.id.textViewPart2DetailsRecordStatus);
		tvPage = (TextView) findViewById(R.id.textViewPart2DetailsPage);
		tvRecordStatus.setText("");
		btnFollowUp = (Button) findViewById(R.id.buttonPart2DetailsFollowUp);

		btnPlay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Pressing the button shows the user knows it, so the review tip is marked
				// understood instead of shown.
				need2ShowPlayTip = false;
				if (!isPlaying) {
					play();
				} else {
					stopPlaying();
				}
			}
		});

		btnRecord.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Same rule as the review button: using Record cancels the record tip.
				need2ShowRecordTip = false;
				if (!isRecording) {
					startRecording();
				} else {
					stopRecording();
				}
			}
		});
		if (btnFollowUp != null) {
			btnFollowUp.setTextColor(Color.parseColor(GlobalVars.gGREEN_COLOR));
			btnFollowUp.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showFollowUp();
				}
			});
		}

		// The sample-answer button. Its enabled state is settled asynchronously by
		// updateNumSamples.
		btnAnswer = (Button) findViewById(R.id.buttonPart2DetailsAnswer);
		btnAnswer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				btnAnswerHandler();

			}
		});

		currentPage = 0;

		// Moves the pager to the card matching initialCardID. A failure is swallowed, so the
		// screen still opens on the first page.
		try {
			initialisePaging();
		} catch (Exception e) {
		}
		initActionBar();

		// Hardware volume keys now adjust the music stream, which both MediaPlayers use. Below
		// volume index 3, two toasts ask the user to turn it up.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (audio != null) {
			if (audio.getStreamVolume(AudioManager.STREAM_MUSIC) < 3) {
				Toast.makeText(
						this,
						"Your volume is too LOW. You may not hear the replays well",
						Toast.LENGTH_LONG).show();
				Toast.makeText(this,
						"Please turn your phone's volume UP",
						Toast.LENGTH_LONG).show();
			}
		}
		// Each tip popup forwards a tap to gotIT with the item id. gotIT stores the tip as
		// understood and moves on to the next one.
		ActionItem recordTip = new ActionItem(
				ID_RECORD_TIP,
				"Press Record button to start recording your answer\n(Got it - Tap the message to dismiss it)",
				getResources().getDrawable(R.drawable.ic_info));
		quickActionRecord = new QuickAction(this, 1);
		quickActionRecord.addActionItem(recordTip);
		quickActionRecord
				.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

					@Override
					public void onItemClick(QuickAction source, int pos,
							int actionId) {
						gotIT(actionId);
					}
				});

		ActionItem playTip = new ActionItem(
				ID_PLAY_TIP,
				"After recording your answer, tap Review button to review it\n(Got it - Tap the message to dismiss it)",
				getResources().getDrawable(R.drawable.ic_info));
		quickActionPlay = new QuickAction(this, 1);
		quickActionPlay.addActionItem(playTip);
		quickActionPlay
				.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

					@Override
					public void onItemClick(QuickAction source, int pos,
							int actionId) {
						gotIT(actionId);
					}
				});

		// The swipe popup holds two items. Tapping either one marks the same "swipe" tip record.
		ActionItem swipeTipL = new ActionItem(ID_SWIPE_LEFT_TIP,
				"Swipe left to go to previous question",
				getResources().getDrawable(R.drawable.ic_swipe_left));
		ActionItem swipeTipR = new ActionItem(
				ID_SWIPE_RIGHT_TIP,
				"Swipe right to go to next question\n(Got it - Tap the message to dismiss it)",
				getResources().getDrawable(R.drawable.ic_swipe_right));
		quickActionSwipe = new QuickAction(this, 1);
		quickActionSwipe.addActionItem(swipeTipL);
		quickActionSwipe.addActionItem(swipeTipR);
		quickActionSwipe
				.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

					@Override
					public void onItemClick(QuickAction source, int pos,
							int actionId) {
						gotIT(actionId);
					}
				});

		// The tip sequence starts at the record tip. onResume makes the first post of showTooltip.
		tipHandler = new Handler();
		tipShowing = 1;

		// Ad objects are created only when ads are on at creation. Otherwise mHandler and
		// interstitial stay null, and the later ad paths check mNoAds or null first.
		if (mNoAds == false) {
			adMob = (AdView) findViewById(R.id.ad_p2);
			if (adMob != null) {
				AdRequest adRequest = new AdRequest.Builder().build();
				// Leaving the app through the banner counts as an ad click. clearAds then turns
				// ads off.
				adMob.setAdListener(new AdListener() {

					@Override
					public void onAdLeftApplication() {
						clearAds();
					}

				});

				adMob.loadAd(adRequest);
			}

			mSampleViews = 0;
			mHandler = new Handler();
			interstitial = new InterstitialAd(this);
			interstitial.setAdUnitId(GlobalVars.myAdInterstitialID);

			interstitial.setAdListener(new AdListener() {

				@Override
				public void onAdLeftApplication() {
					clearAds();
				}

				// Each closed interstitial schedules the next load through requestNewAd.
				@Override
				public void onAdClosed() {
					requestNewAd();
					super.onAdClosed();
				}

			});
			// The first interstitial is also loaded only after the delay, and mNoAds stays true
			// until then.
			requestNewAd();
		}

		try {
			// On screens 320 dp tall or less, the follow-up button is hidden to save room.
			if (getScreenHeight() <= 320 && btnFollowUp != null) {
				btnFollowUp.setVisibility(View.GONE);
			}
		} catch (Exception e) {
		}
		// Sets the button states for the starting card before the user interacts.
		updateGUI();
		btnUpload.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.ic_upload, 0, 0, 0);
		btnAnswer.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.answers, 0, 0, 0);
		btnUsersAnswers.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.ic_online, 0, 0, 0);
		btnFollowUp.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.ic_q3, 0, 0, 0);
	}

	/**
	 * Converts the display height to density-independent pixels. For example, 800 px at density
	 * 2.0 gives 400 dp.
	 */
	private int getScreenHeight() {
		WindowManager w = getWindowManager();
		DisplayMetrics outMetrics = new DisplayMetrics();
		w.getDefaultDisplay().getMetrics(outMetrics);

		float density = outMetrics.density;
		float dpHeight = outMetrics.heightPixels / density;
		return (int) (dpHeight);
	}

	/**
	 * Turns ads off until the delayed runnable loads an interstitial and turns them back on. The
	 * delay is the global MilliSecsBetweenAds1, which showInterstitials increases.
	 */
	private void requestNewAd() {
		mNoAds = true;
		mHandler.postDelayed(runnable, GlobalVars.MilliSecsBetweenAds1);
	}

	@SuppressLint("InlinedApi")
	private void lockOrientation() {

		switch (getResources().getConfiguration().orientation) {
		case Configuration.ORIENTATION_PORTRAIT:

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				int rotation = getWindowManager().getDefaultDisplay()
						.getRotation();

				if (rotation == Surface.ROTATION_90
						|| rotation == Surface.ROTATION_180) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
			}
			break;
		case Configuration.ORIENTATION_LANDSCAPE:

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				int rotation = getWindowManager().getDefaultDisplay()
						.getRotation();
				if (rotation == Surface.ROTATION_0
						|| rotation == Surface.ROTATION_90) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				}
			}
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			showInterstitials();
			finish();
			break;
		case R.id.part2_details_prev:
			prev();
			break;
		case R.id.part2_details_next:
			next();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@SuppressLint("NewApi")
	private void initActionBar() {
		int sdkVersion = Build.VERSION.SDK_INT;
		try {
			if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
				ActionBar ac = getActionBar();
				if (ac != null) {
					ac.setDisplayHomeAsUpEnabled(true);
				}
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Finds the page index by linear search on CueCardID. With no match, the pager starts at index
	 * 0.
	 */
	private void initialisePaging() {
		int current = 0;
		for (int i = 0; i < cards.size(); i++) {
			IECueCard card = cards.get(i);
			if (card.CueCardID == initialCardID) {
				current = i;
				break;
			}
		}
		mPagerAdapter = new Part2PagerAdapter(
				super.getSupportFragmentManager(), cards);
		mPager = (ViewPager) findViewById(R.id.viewpagerPart2);
		mPager.setAdapter(mPagerAdapter);

		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Updates the shared index first, because updateGUI and every handler read the
				// card at currentPage.
				currentPage = position;
				updateGUI();
				showInterstitials();
			}

			// Fires during any drag, even one that settles back on the same page. Stopping here
			// ensures a recording or replay never carries over to another card.
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				need2ShowSwipeTip = false;
				tvRecordStatus.setText("");
				if (isPlaying)
					stopPlaying();
				if (isRecording)
					stopRecording();
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// do nothing
			}
		});

		mPager.setCurrentItem(current);
	}

	/**
	 * Wraps past the last card. With 5 cards, next from index 4 goes to 0.
	 */
	private void next() {
		currentPage++;
		if (currentPage >= cards.size()) {
			currentPage = 0;
		}
		mPager.setCurrentItem(currentPage, true);
	}

	/**
	 * Wraps before the first card. With 5 cards, prev from index 0 goes to 4.
	 */
	private void prev() {
		currentPage--;
		if (currentPage < 0) {
			currentPage = cards.size() - 1;
		}
		mPager.setCurrentItem(currentPage, true);
	}

	/**
	 * Opens the part 3 practice screen for the current card's topic. Nothing happens for a
	 * disabled card. Playback and recording are stopped first so the player and microphone are not
	 * left running.
	 */
	private void showFollowUp() {
		if (currentPage < 0 || currentPage > cards.size() - 1)
			return;
		IECueCard card = cards.get(currentPage);
		if (card.isCueCardEnabled() == false) {

		} else {
			if (isPlaying) {
				stopPlaying();
			}
			if (isRecording) {
				stopRecording();
			}

			Intent intent = new Intent(this, PracticeDetailsActivity.class);
			Bundle b = new Bundle();
			b.putInt("TopicID", card.CueCardTopicID);
			b.putString("Topic", card.TopicName);
			b.putInt("PartNo", 3);
			intent.putExtras(b);
			startActivity(intent);
		}
	}

	/**
	 * Resets the player to idle so play can set a new data source. The player is kept for reuse
	 * and released only in onDestroy.
	 */
	private void stopPlaying() {
		if (myplayer != null) {
			try {
				if (myplayer.isPlaying()) {
					myplayer.stop();
				}
			} catch (IllegalStateException e) {

			}
			myplayer.reset();
			isPlaying = false;
			updateGUI();
		}
	}

	/**
	 * Plays the card's recording file, the same path startRecording writes. prepare runs
	 * synchronously. Any failure, such as no file yet, clears isPlaying so the button reverts to
	 * Review.
	 */
	private void play() {
		initPlayer();
		IECueCard q = cards.get(currentPage);
		String sFileName = q.getWavePath();
		try {
			isPlaying = true;
			myplayer.reset();
			myplayer.setDataSource(sFileName);
			myplayer.prepare();

			myplayer.start();
		} catch (Exception e) {
			isPlaying = false;
		}
		updateGUI();
	}

	/**
	 * Creates the shared player lazily, once. Its completion listener calls stopPlaying, so the
	 * buttons return to idle when the replay ends.
	 */
	private void initPlayer() {
		if (myplayer == null) {
			myplayer = new MediaPlayer();
			myplayer.setOnCompletionListener(new OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					stopPlaying();
				}

			});

			myplayer.setOnPreparedListener(new OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mp) {
					// do nothing
				}
			});

			myplayer.setOnVideoSizeChangedListener(new OnVideoSizeChangedListener() {

				@Override
				public void onVideoSizeChanged(MediaPlayer mp, int width,
						int height) {
					// do nothing
				}

			});
		}
	}

	/**
	 * Builds the sample-answer player once. On completion it resets the answer button label and
	 * offers an interstitial, posted to the main looper because the callback may arrive off it.
	 */
	private void initModelAnswerPlayer() {
		if (modelAnswerPlayer == null) {
			modelAnswerPlayer = new MediaPlayer();
			modelAnswerPlayer.setOnCompletionListener(new OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					Handler refresh = new Handler(Looper.getMainLooper());
					refresh.post(new Runnable() {
						public void run() {
							btnStopPlayingAnswer.setText("Play");
							showInterstitials();
						}
					});
				}

			});

			modelAnswerPlayer.setOnPreparedListener(new OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mp) {
					// do nothing
				}
			});

			modelAnswerPlayer.setOnVideoSizeChangedListener(new OnVideoSizeChangedListener() {

				@Override
				public void onVideoSizeChanged(MediaPlayer mp, int width,
						int height) {
					// do nothing
				}

			});
		}
	}

	/**
	 * Posts to the main looper because stopRecording can call this from the Timer thread.
	 * Recording disables review and answer. Playing disables record and answer. When idle, review
	 * is enabled only if the card has a recorded file. The page label reads, for example, "3/12"
	 * when currentPage is 2 of 12.
	 */
	private void updateGUI() {
		Handler refresh = new Handler(Looper.getMainLooper());
		refresh.post(new Runnable() {
			public void run() {
				if (isRecording) {
					btnRecord.setText("Stop");
					btnRecord.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.ic_mic_green, 0, 0, 0);

					btnPlay.setEnabled(false);
					btnPlay.setTextColor(Color
							.parseColor(GlobalVars.gDISABLETEXT_COLOR));
					btnAnswer.setEnabled(false);
					btnAnswer.setTextColor(Color
							.parseColor(GlobalVars.gDISABLETEXT_COLOR));

				} else {
					btnRecord.setText("Record");
					btnRecord.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.ic_mic_red, 0, 0, 0);

					if (isPlaying) {

					} else {
						IECueCard q = cards.get(currentPage);
						if (q.hasRecordedFile()) {
							btnPlay.setEnabled(true);
							btnPlay.setTextColor(Color
									.parseColor(GlobalVars.gGREEN_COLOR));
						} else {
							btnPlay.setEnabled(false);
							btnPlay.setTextColor(Color
									.parseColor(GlobalVars.gDISABLETEXT_COLOR));
						}
						// Asks the server which cards have samples. Its reply decides the answer
						// button through updateNumSamples.
						getQuestionsWithSampleAnswers();
					}
				}
				if (isPlaying) {
					btnPlay.setText("Stop");

					btnPlay.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.ic_stop, 0, 0, 0);

					btnRecord.setEnabled(false);
					btnRecord.setTextColor(Color
							.parseColor(GlobalVars.gDISABLETEXT_COLOR));
					btnAnswer.setEnabled(false);
					btnAnswer.setTextColor(Color
							.parseColor(GlobalVars.gDISABLETEXT_COLOR));

				} else {
					btnPlay.setText("Review");
					btnPlay.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.ic_play, 0, 0, 0);

					if (isRecording) {

					} else {
						btnRecord.setEnabled(true);
						btnRecord.setTextColor(Color
								.parseColor(GlobalVars.gGREEN_COLOR));
					}
					getQuestionsWithSampleAnswers();
				}
				String page = String.valueOf(currentPage + 1) + "/"
						+ String.valueOf(cards.size());
				tvPage.setText(page);
				// updateButtonsState runs last: a locked card's buttons are disabled, and an
				// enabled card keeps what the branches above have set.
				updateButtonsState();
				getNumOnlineAnswers();
			}
		});
	}

	/**
	 * May run on the Timer thread when the limit is reached. stop throws if almost nothing was
	 * captured. That is caught, and finally still releases the recorder and nulls it, so
	 * initRecorder builds a new one next time.
	 */
	private void stopRecording() {
		if (recorder != null) {
			try {
				recorder.stop();
				recorder.reset();
			} catch (IllegalStateException e) {

			} catch (RuntimeException e) {// silent end. Keep the sound file

			} finally {
				recorder.release();
			}

			recorder = null;
		}
		isRecording = false;
		if (recorderTimeout != null) {
			recorderTimeout.cancel();
		}
		// Shows the final length, for example "42s recorded.", using the last value the timer
		// computed.
		updateRecordingStatus(lenRecorded, true);
		updateGUI();
	}

	/**
	 * Posts to the main looper because the Timer thread calls this every second.
	 */
	private void updateRecordingStatus(final int secs, final boolean hasStopped) {
		// Use UI thread to display
		Handler refresh = new Handler(Looper.getMainLooper());
		refresh.post(new Runnable() {
			public void run() {
				if (hasStopped) {
					tvRecordStatus.setText(String.valueOf(secs) + "s recorded.");
				} else {
					tvRecordStatus.setText("Recording..."
							+ String.valueOf(secs) + "s");
				}
			}
		});

	}

	private void startRecording() {
		// Tells the launching screen that a practice took place.
		this.setResult(Activity.RESULT_OK);
		isRecording = true;

		initRecorder();

		startRecordTime = new Date();
		lenRecorded = 0;
		IEDatabaseHandler db = new IEDatabaseHandler(this);
		IECueCard q = cards.get(currentPage);
		// A new recording overwrites the file at getWavePath, so the card's earlier shared state
		// is cleared.
		q.RemoveUploadedInfo();

		String FileName = q.getWavePath();

		try {
			recorder.setOutputFile(FileName);
			recorder.prepare();
			recorder.start();
			// Marked as practised only after the recorder has actually started.
			q.markDonePractising(this);

		} catch (Exception e) {
			isRecording = false;
		}

		if (isRecording) {
			// A cancelled java.util.Timer cannot schedule again, so a fresh Timer replaces any old
			// one.
			if (recorderTimeout == null) {
				recorderTimeout = new Timer();
			} else {
				recorderTimeout.cancel();
				recorderTimeout = new Timer();
			}
			recorderTimeout.scheduleAtFixedRate(new TimerTask() {

				@Override
				public void run() {
					// The cast binds before the division, so milliseconds become whole seconds.
					// For example, 2500 ms gives 2.
					lenRecorded = (int) (new Date().getTime() - startRecordTime
							.getTime()) / 1000;
					updateRecordingStatus(lenRecorded, false);
					if (lenRecorded > MAX_TIME) {
						stopRecording();
					}
				}

			}, 1000, 1000);
		} else {
			tvRecordStatus.setText("Error starting recording agent");
		}
		updateGUI();
	}

	/**
	 * Resets, then configures the recorder. MediaRecorder needs the audio source set before the
	 * output format, and the encoder set after it.
	 */
	private void initRecorder() {
		if (recorder == null) {
			recorder = new MediaRecorder();
		}
		recorder.reset();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4); // mp4
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC); // AAC
		recorder.setAudioSamplingRate(GlobalVars.gSampleRate);
	}

	/**
	 * Both the checkbox and OK lead here. The acknowledgement is stored in the database, then the
	 * sample answer opens.
	 */
	private void onCloseDisclaim(boolean notshowagain) {
		IEDatabaseHandler db = new IEDatabaseHandler(this);
		db.updateModelAnswerDisclaim();
		db.close();
		playModelAnswer();
	}

	/**
	 * Loads an interstitial at once on the 1st, 5th and 11th press. Once the counter passes 20 it
	 * resets to 0, so the 22nd press counts as 1 again. The disclaimer dialog appears only while
	 * the database reports 0 for it.
	 */
	private void btnAnswerHandler() {
		if (!mNoAds) {
			mSampleViews++;
			if (mSampleViews == 1 || mSampleViews == 5 || mSampleViews == 11) {
				try {
					mHandler.post(runnable);
				} catch (Exception e) {

				}
			}
			if (mSampleViews > 20) {
				mSampleViews = 0;
			}
		}

		IEDatabaseHandler db = new IEDatabaseHandler(this);
		int needNotShow = db.NeedNotShowModelAnswerDisclaim();
		db.close();
		if (needNotShow == 0) {

			final Dialog d = new Dialog(this);
			d.requestWindowFeature(Window.FEATURE_NO_TITLE);
			d.setContentView(R.layout.dialog_answer_disclaim);
			final Button dialogOK = (Button) d
					.findViewById(R.id.buttonDisclaimOK);
			final CheckBox chkDoNotShow = (CheckBox) d
					.findViewById(R.id.checkBoxDisclaimGotIt);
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
		} else {
			playModelAnswer();
		}
	}

	/**
	 * Acts only when updateNumSamples has flagged the card. The dialog and its WebView are built
	 * once and reused, with JavaScript on. The spinner stays visible until onPageFinished hides
	 * it.
	 */
	private void playModelAnswer() {
		IECueCard q = cards.get(currentPage);
		if (q.HasModelAnswer) {
			if (modelAnswerDialog == null) {
				modelAnswerDialog = new Dialog(this);
				modelAnswerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				modelAnswerDialog.setContentView(R.layout.dialog_sample_answer);
				modelAnswerDialog.setCancelable(false);
				Button dialogClose = (Button) modelAnswerDialog
						.findViewById(R.id.buttonSampleDialogClose);
				dialogClose.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Unloading the page stops anything it was playing before the dialog
						// closes.
						sampleWebView.loadUrl("about:blank");
						modelAnswerDialog.dismiss();
					}

				});

				sampleProgressBar = (ProgressBar) modelAnswerDialog
						.findViewById(R.id.progressBarSampleDialog);
				sampleWebView = (WebView) modelAnswerDialog
						.findViewById(R.id.webViewSampleDialog);
				final WebSettings webSettings = sampleWebView.getSettings();
				webSettings.setJavaScriptEnabled(true);
				sampleWebView.setWebViewClient(new MyWebViewClient());
				sampleWebView.setWebChromeClient(new MyWebChromeViewClient());
			}

			sampleProgressBar.setVisibility(View.VISIBLE);
			// The query carries user name, card id, part 2 and app id, in that order.
			String url = GlobalVars.gSampleAnswersURL + "username="
					+ GlobalVars.gUserName + "&questionid=" + q.CueCardID
					+ "&PartNo=2&a=" + GlobalVars.gAppID;
			sampleWebView.loadUrl(url);
			modelAnswerDialog.show();
		}
	}

	@Override
	protected void onPause() {

		try {
			if (isShowingTip) {
				quickActionPlay.dismiss();
				quickActionRecord.dismiss();
				quickActionSwipe.dismiss();
			}
			if (tipHandler != null) {
				tipHandler.removeCallbacks(showTooltip);
			}
		} catch (Exception e) {

		}
		if (isPlaying)
			stopPlaying();
		tvRecordStatus.setText("");
		if (isRecording)
			stopRecording();
		updateGUI();

		if (modelAnswerPlayer != null) {
			try {
				if (modelAnswerPlayer.isPlaying()) {
					modelAnswerPlayer.stop();
					btnStopPlayingAnswer.setText("Play");
				}
			} catch (IllegalStateException e) {

			}
		}
		if (mNoAds == false && adMob != null) {
			adMob.pause();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {

		if (myplayer != null) {
			try {
				if (myplayer.isPlaying()) {
					myplayer.stop();
				}
			} catch (IllegalStateException e) {

			}
			myplayer.reset();
			myplayer.release();
		}

		if (recorder != null) {
			try {
				recorder.stop();
				recorder.reset();
			} catch (IllegalStateException e) {

			} catch (RuntimeException e) {// silent end. Keep the sound file

			} finally {
				recorder.release();
			}
			recorder = null;
		}

		try {
			if (mHandler != null)
				mHandler.removeCallbacks(runnable);
		} catch (Exception e) {

		}

		if (modelAnswerPlayer != null) {
			try {
				if (modelAnswerPlayer.isPlaying()) {
					modelAnswerPlayer.stop();
				}
			} catch (IllegalStateException e) {

			}

			try {
				modelAnswerPlayer.reset();
				modelAnswerPlayer.release();
				modelAnswerPlayer = null;
			} catch (Exception e) {

			}
		}

		// mNoAds is also true while an interstitial is pending, so the banner is checked itself.
		if (adMob != null) {
			adMob.destroy();
		}
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		super.onDestroy();
	}

	/**
	 * Loads an interstitial and turns ads back on. requestNewAd posts it with a delay, and
	 * btnAnswerHandler posts it at once.
	 */
	private Runnable runnable = new Runnable() {
		public void run() {
			try {
				AdRequest adRequest = new AdRequest.Builder().build();
				interstitial.loadAd(adRequest);
				mNoAds = false;
			} catch (Exception e) {

			}
		}
	};

	/**
	 * Does nothing while ads are off or nothing is loaded. The delay increase is global, so later
	 * loads wait longer. For example, from 60000 ms the third load waits 300000 ms.
	 */
	private void showInterstitials() {
		if (mNoAds == false) {
			try {
				if (interstitial != null && interstitial.isLoaded()) {
					// wait another 2 minutes before the next ad
					GlobalVars.MilliSecsBetweenAds1 += 120000;
					interstitial.show();
				}
			} catch (Exception e) {

			}
		}
	}

	@Override
	public void onBackPressed() {
		showInterstitials();
		super.onBackPressed();
	}

	/**
	 * One step of the tip sequence, reposting itself. The show methods return 1 when the tip was
	 * seen before (skip to the next), 2 when the user already used the feature (gotIT marks it and
	 * advances), and 0 when it is now on screen. The three checks fall through, so skipped tips
	 * advance within one run.
	 */
	private Runnable showTooltip = new Runnable() {

		@Override
		public void run() {
			int res;
			try {
				if (!isShowingTip) {
					if (tipShowing == 1) {
						res = showRecordTip();
						if (res == 1) {
							tipShowing++;
						}
						if (res == 2) {
							gotIT(ID_RECORD_TIP);
						}
					}
					if (tipShowing == 2) {
						res = showPlayTip();
						if (res == 1) {
							tipShowing++;
						}
						if (res == 2) {
							gotIT(ID_PLAY_TIP);
						}
					}
					if (tipShowing == 3) {
						res = showSwipeTip();
						if (res == 1) {
							tipShowing++;
						}
						if (res == 2) {
							gotIT(ID_SWIPE_LEFT_TIP);
							gotIT(ID_SWIPE_RIGHT_TIP);
							// Each gotIT call raised tipShowing, from 3 to 5. Setting 4 makes the
							// check below stop reposting.
							tipShowing = 4;
						}
					}
					// While no tip is up and some remain, check again in 15 s.
					if (tipShowing != 4) {
						tipHandler.postDelayed(showTooltip, 15000);
					}
				} else {
					// While a tip is up, check every 12 s. A tip visible for more than 10 s is
					// dismissed, and the sequence moves to the next one.
					Date now = new Date();
					int DurationInShow = (int) (now.getTime() - tipShownTime
							.getTime()) / 1000;
					if (DurationInShow > 10) {
						if (tipShowing == 1) {
							quickActionRecord.dismiss();
						} else if (tipShowing == 2) {
							quickActionPlay.dismiss();
						} else if (tipShowing == 3) {
							quickActionSwipe.dismiss();
						}
						tipShowing++;
						isShowingTip = false;
					}
					tipHandler.postDelayed(showTooltip, 12000);
				}
			} catch (Exception e) {

			}
		}
	};

	/**
	 * Shown is raised by 2 and saved before the popup appears, while gotIT sets it to 1. The popup
	 * is skipped when the activity is finishing, but the state still counts it as showing.
	 */
	private int showRecordTip() {
		int result = 1;
		IEDatabaseHandler db = new IEDatabaseHandler(this);
		IETip recordTip = db.getIETip("record");
		if (recordTip.hasTipShown()) {
			db.close();
		} else {
			if (!need2ShowRecordTip) {
				db.close();
				result = 2;
			} else {
				recordTip.Shown += 2;
				recordTip.updateTipShown(this);
				db.close();
				isShowingTip = true;
				tipShownTime = new Date();
				if (!isFinishing()) {
					quickActionRecord.show(btnRecord);
				}
				result = 0;

			}
		}

		return result;
	}

	/**
	 * Same flow as showRecordTip for the review tip, anchored to the review button.
	 */
	private int showPlayTip() {
		int result = 1;
		IEDatabaseHandler db = new IEDatabaseHandler(this);
		IETip playTip = db.getIETip("play");
		if (playTip.hasTipShown()) {
			db.close();
		} else {
			if (!need2ShowPlayTip) {
				db.close();
				result = 2;
			} else {
				playTip.Shown += 2;
				playTip.updateTipShown(this);
				db.close();
				isShowingTip = true;
				tipShownTime = new Date();
				if (!isFinishing()) {
					quickActionPlay.show(btnPlay);
				}
				result = 0;
			}
		}

		return result;
	}

	/**
	 * Same flow for the swipe tip, anchored to the pager.
	 */
	private int showSwipeTip() {
		int result = 1;

		IEDatabaseHandler db = new IEDatabaseHandler(this);
		IETip swipeTip = db.getIETip("swipe");
		if (swipeTip.hasTipShown()) {
			db.close();
		} else {
			if (!need2ShowSwipeTip) {
				db.close();
				result = 2;
			} else {
				swipeTip.Shown += 2;
				swipeTip.updateTipShown(this);
				db.close();
				tipShownTime = new Date();
				isShowingTip = true;
				if (!isFinishing()) {
					quickActionSwipe.show(mPager);
				}
				result = 0;
			}
		}

		return result;
	}

	/**
	 * Stores the tip as understood. Both swipe ids write the same "swipe" record. It always
	 * advances tipShowing and clears isShowingTip.
	 */
	private void gotIT(int tipId) {
		IEDatabaseHandler db = new IEDatabaseHandler(this);
		if (tipId == ID_RECORD_TIP) {
			IETip tip = db.getIETip("record");
			tip.Shown = 1;
			tip.updateTipShown(this);
		}
		if (tipId == ID_PLAY_TIP) {
			IETip tip = db.getIETip("play");
			tip.Shown = 1;
			tip.updateTipShown(this);
		}

		if (tipId == ID_SWIPE_LEFT_TIP) {
			IETip tip = db.getIETip("swipe");
			tip.Shown = 1;
			tip.updateTipShown(this);
		}
		if (tipId == ID_SWIPE_RIGHT_TIP) {
			IETip tip = db.getIETip("swipe");
			tip.Shown = 1;
			tip.updateTipShown(this);
		}
		db.close();
		tipShowing++;
		isShowingTip = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The first tip appears 10 s after the screen resumes, and only while tips remain.
		if (tipShowing < 4 && tipHandler != null) {
			tipHandler.postDelayed(showTooltip, 10000);
		}
		if (mNoAds == false && adMob != null) {
			adMob.resume();
		}
	}

	/**
	 * The click time it stamps is what onCreate compares with gBetweenClicks, so screens opened
	 * soon after also start without ads.
	 */
	private void clearAds() {
		GlobalVars.gLastTimeClickOnAd = System.currentTimeMillis();
		mNoAds = true;
		// A pending interstitial load would turn ads back on.
		if (mHandler != null) mHandler.removeCallbacks(runnable);
		if (adMob != null) {
			try {
				adMob.destroy();
				adMob.setVisibility(View.GONE);
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Ignored while recording. A card already shared only refreshes its buttons. A recorded card
	 * opens the progress dialog and starts the upload. Otherwise the user is reminded to record
	 * first.
	 */
	private void showUploadDialog() {
		if (isRecording) {
		} else {
			IECueCard q = cards.get(currentPage);
			if (q.hasUploaded()) {
				updateButtonsState();
			} else if (q.hasRecordedFile()) {
				if (uploadDialog == null) {
					uploadDialog = new Dialog(this);
					uploadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					uploadDialog.setContentView(R.layout.dialog_upload_answer);
					uploadDialog.setCancelable(false);

					uploadCloseButton = (Button) uploadDialog
							.findViewById(R.id.buttonDialogUploadAnswerClose);
					uploadCloseButton
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									uploadDialog.dismiss();
								}
							});
					uploadStatusBar = (ProgressBar) uploadDialog
							.findViewById(R.id.progressDialogUploadAnswer);
					uploadStatusBar.setMax(100);

					uploadStatusText = (TextView) uploadDialog
							.findViewById(R.id.textViewDialogUploadStatus);
				}
				// The dialog is not cancelable. Close is hidden until the upload ends in an error,
				// and success dismisses the dialog itself.
				uploadCloseButton.setVisibility(View.GONE);
				uploadStatusText.setText("");
				uploadStatusBar.setProgress(0);
				uploadDialog.show();
				doUploadAnswer(q);
			} else {
				if (recordRemindDialog == null) {
					recordRemindDialog = new Dialog(this);
					recordRemindDialog
							.requestWindowFeature(Window.FEATURE_NO_TITLE);
					recordRemindDialog.setContentView(R.layout.dialog_record_remind);
					recordRemindDialog.setCancelable(false);

					btnRecordRemindDialogClose = (Button) recordRemindDialog
							.findViewById(R.id.buttonDialogRecordRemindClose);
					btnRecordRemindDialogClose
							.setOnClickListener(new View.OnClickListener() {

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

	private void btnUploadHandler() {
		// without a user name, show the new user registration dialog first
		if (GlobalVars.gUserName.trim().length() == 0) {
			// Each step's OK button calls this handler again, so the chain runs name, then terms,
			// then upload.
			showUserRegDialog();
		} else {
			if (!GlobalVars.gHasShownTOU) {
				showTOU();
			} else {
				showUploadDialog();
			}
		}
	}

	/**
	 * Built once. On a valid name, OK stores the user and re-enters btnUploadHandler. Otherwise an
	 * error shows in the dialog.
	 */
	private void showUserRegDialog() {
		if (userRegDialog == null) {
			userRegDialog = new Dialog(this);
			userRegDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			userRegDialog.setContentView(R.layout.dialog_user_registration);
			userRegDialog.setCancelable(false);

			Button dialogCancel = (Button) userRegDialog
					.findViewById(R.id.buttonUserRegistrationCancel);
			dialogCancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					userRegDialog.dismiss();
				}
			});

			final Button dialogOK = (Button) userRegDialog
					.findViewById(R.id.buttonUserRegistrationOK);
			final EditText txtUserName = (EditText) userRegDialog
					.findViewById(R.id.editTextUserRegistrationName);
			final TextView txtStatus = (TextView) userRegDialog
					.findViewById(R.id.textViewUserRegistrationStatus);

			txtUserName.requestFocus();
			dialogOK.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (createUserName(txtUserName.getText().toString().trim())) {
						userRegDialog.dismiss();
						btnUploadHandler();
					} else {
						txtStatus.setTextColor(Color.RED);
						txtStatus.setText("Please enter a valid name");
					}
				}
			});

			userRegDialog
					.getWindow()
					.setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}

		userRegDialog.show();
	}

	/**
	 * Accepts only letters, digits and spaces, with a length strictly between the global minimum
	 * and maximum. The stored user name is the display name plus "_" plus the current
	 * milliseconds, for example "Guest 1_1700000000000". Globals change only if the database
	 * insert succeeds.
	 */
	private boolean createUserName(String fullName) {
		boolean result = false;
		if (!fullName.isEmpty()) {
			String displayName = fullName.trim();
			if (displayName.matches("[A-Za-z0-9 ]+")) {
				if (displayName.length() < GlobalVars.MAX_NAME_LENGTH
						&& displayName.length() > GlobalVars.MIN_NAME_LENGTH) {
					long Tag = System.currentTimeMillis();
					String userName = displayName + "_" + String.valueOf(Tag);
					IEDatabaseHandler db = new IEDatabaseHandler(this);
					if (!db.createUser(displayName, String.valueOf(Tag),
							userName)) {
						db.close();
					} else {
						// Ok
						db.close();
						GlobalVars.gUserTag = String.valueOf(Tag);
						GlobalVars.gUserName = userName;
						GlobalVars.gUserDisplayName = displayName;
						result = true;
					}

				}
			}
		}
		return result;
	}

	/**
	 * Files over 10,000,000 bytes are refused before any request. Otherwise a multipart POST sends
	 * the file with user name, card id, part 2 and app id.
	 */
	private void doUploadAnswer(final IECueCard question) {
		RequestParams params = new RequestParams();
		File myFile = new File(question.getWavePath());
		if (myFile.length() > 10000000) {
			if (uploadDialog != null) {
				uploadStatusText.setText("Aw, SNAP! File too big to upload");
				uploadCloseButton.setVisibility(View.VISIBLE);
			}
		} else {
			try {
				params.put("answer", myFile);
			} catch (IOException e) {

			}
			AsyncHttpClient client = new AsyncHttpClient();
			params.put("username", GlobalVars.gUserName);
			params.put("questionid", String.valueOf(question.CueCardID));
			params.put("partNo", 2);
			params.put("a", GlobalVars.gAppID);

			client.post(GlobalVars.gUploadAnswerURL, params,
					new JsonHttpResponseHandler() {
						@Override
						public void onProgress(long bytesWritten, long totalSize) {
							if (uploadStatusBar != null) {
								// Percentage of bytes sent, clamped to 0 to 100. For example,
								// 250000 of 1000000 gives 25.
								long percentage = bytesWritten * 100 / totalSize;
								if (percentage > 100) {
									percentage = 100;
								}
								if (percentage < 0) {
									percentage = 0;
								}
								uploadStatusBar.setProgress((int) percentage);
								String status = "Uploading...("
										+ String.valueOf(bytesWritten) + "/"
										+ String.valueOf(totalSize) + ")";
								uploadStatusText.setText(status);
							}
						}

						@Override
						public void onSuccess(int statusCode,
								Header[] headers, JSONObject response) {
							// If the reply lacks Status or StatusText, Status stays -1 and the
							// default message is shown.
							int Status = -1;
							String err = "Aw, SNAP! Error uploading file.";
							try {
								Status = response.getInt("Status");
								err = response.getString("StatusText");
							} catch (JSONException e) {
								// do nothing
							}
							if (Status < 0) {
								if (Status == -2 || Status == -4) {
									// Statuses -2 and -4 still fail, but set the global that lets
									// btnUsersAnswersHandler open others' answers without an
									// upload.
									GlobalVars.gCanViewWithoutUpload = true;
								}
								// report nope, cannot upload
								if (uploadCloseButton != null) {
									uploadCloseButton
											.setVisibility(View.VISIBLE);
									uploadStatusText.setText(err);
								}
							} else {
								if (uploadDialog != null) {
									uploadStatusText
											.setText("Uploaded Successfully");
									uploadDialog.dismiss();
									// A non-negative status marks the card shared, and the buttons
									// switch to the "Shared" state.
									question.uploadFinished();
									updateButtonsState();
								}
							}
						}

						@Override
						public void onFailure(int statusCode,
								Header[] headers, Throwable throwable,
								JSONObject errorResponse) {
							if (uploadCloseButton != null) {
								uploadCloseButton.setVisibility(View.VISIBLE);
								uploadStatusText
										.setText("Aw, SNAP! Something went wrong");
							}
						}

						@Override
						public void onFailure(int statusCode,
								Header[] headers, String responseString,
								Throwable throwable) {
							uploadStatusText
									.setText("Aw, SNAP! Something went wrong connecting to IE Server");
							uploadCloseButton.setVisibility(View.VISIBLE);
						}

					});
		}
	}

	/**
	 * Reminds the user to share first. "Now" re-enters the upload chain, and "Later" just closes.
	 */
	private void showUploadRemindDialog(boolean HasRecorded) {
		if (uploadRemindDialog == null) {
			uploadRemindDialog = new Dialog(this);
			uploadRemindDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			uploadRemindDialog.setContentView(R.layout.dialog_upload_remind);
			uploadRemindDialog.setCancelable(false);
			Button dialogCancel = (Button) uploadRemindDialog
					.findViewById(R.id.buttonUploadRemindLater);
			dialogCancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					uploadRemindDialog.dismiss();
				}
			});

			Button dialogOK = (Button) uploadRemindDialog
					.findViewById(R.id.buttonUploadRemindNow);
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
	 * Others' answers are open after the card is shared, or once the server has granted viewing
	 * without an upload.
	 */
	private void btnUsersAnswersHandler() {
		IECueCard q = cards.get(currentPage);
		if (!q.hasUploaded() && !GlobalVars.gCanViewWithoutUpload) {
			showUploadRemindDialog(q.hasRecordedFile());
		} else {
			showReviewsForQuestion(q);
		}
	}

	private void showReviewsForQuestion(IECueCard q) {
		Intent intent = new Intent(this, QuestionReviewActivity.class);
		intent.putExtra("PartNo", 2);
		intent.putExtra("QuestionID", q.CueCardID);
		startActivity(intent);
	}

	/**
	 * Combines each button's current enabled state with the card's state, so this can only
	 * disable. Share text colour is green when shared, yellow when recorded, gray when nothing is
	 * recorded. The answers button is green when shared or when viewing is granted.
	 */
	private void updateButtonsState() {
		IECueCard q = cards.get(currentPage);
		boolean enabled = q.isCueCardEnabled();
		btnFollowUp.setEnabled(enabled);
		btnAnswer.setEnabled(enabled && btnAnswer.isEnabled());
		btnFollowUp.setEnabled(enabled);
		btnRecord.setEnabled(enabled && btnRecord.isEnabled());
		btnPlay.setEnabled(enabled && btnPlay.isEnabled());
		btnUsersAnswers.setEnabled(enabled);

		if (q.hasUploaded()) {
			btnUpload.setText("Shared");
			btnUpload.setTextColor(Color.parseColor(GlobalVars.gGREEN_COLOR));
			btnUsersAnswers.setTextColor(Color
					.parseColor(GlobalVars.gGREEN_COLOR));
		} else {
			btnUpload.setText("Share");
			if (q.hasRecordedFile()) {
				btnUpload
						.setTextColor(Color.parseColor(GlobalVars.gYELLOW_COLOR));
				if (GlobalVars.gCanViewWithoutUpload) {
					btnUsersAnswers.setTextColor(Color
							.parseColor(GlobalVars.gGREEN_COLOR));
				} else {
					btnUsersAnswers.setTextColor(Color
							.parseColor(GlobalVars.gYELLOW_COLOR));
				}

			} else {
				btnUpload.setTextColor(Color.parseColor(GlobalVars.gGRAY_COLOR));
				if (GlobalVars.gCanViewWithoutUpload) {
					btnUsersAnswers.setTextColor(Color
							.parseColor(GlobalVars.gGREEN_COLOR));
				} else {
					btnUsersAnswers.setTextColor(Color
							.parseColor(GlobalVars.gGRAY_COLOR));
				}
			}

		}
	}

	/**
	 * Built once. Cancel just closes. OK records agreement and re-enters btnUploadHandler.
	 */
	private void showTOU() {
		if (TOUDialog == null) {
			TOUDialog = new Dialog(this);
			TOUDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			TOUDialog.setContentView(R.layout.dialog_upload_termsofuse);
			TOUDialog.setCancelable(false);

			Button dialogCancel = (Button) TOUDialog
					.findViewById(R.id.buttonTermsOfUseCancel);
			dialogCancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					TOUDialog.dismiss();
				}
			});

			final Button dialogOK = (Button) TOUDialog
					.findViewById(R.id.buttonTermsOfUseOK);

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
	 * Sets the global and stores it in the database, so agreement is kept beyond this process.
	 */
	private void TOUAgreed() {
		GlobalVars.gHasShownTOU = true;
		IEDatabaseHandler db = new IEDatabaseHandler(this);
		db.TOUAgreed();
		db.close();
	}

	/**
	 * Asks the server for the current card's answer count. Any failure or bad JSON reports qid -1,
	 * which hides the counter.
	 */
	private void getNumOnlineAnswers() {
		IECueCard q = cards.get(currentPage);
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("username", GlobalVars.gUserName);
		params.put("questionid", q.CueCardID);
		params.put("a", GlobalVars.gAppID);

		client.post(GlobalVars.gGetNumAnswersURL, params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						try {
							int qid = response.getInt("qid");
							int NumAnswers = response.getInt("NumAnswers");
							showNumAnswers(qid, NumAnswers);
						} catch (JSONException e) {
							showNumAnswers(-1, 0);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						showNumAnswers(-1, 0);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						showNumAnswers(-1, 0);
					}

				});
	}

	/**
	 * A reply for a card other than the current one is dropped, so a late answer after a swipe
	 * does not show a wrong count.
	 */
	private void showNumAnswers(int qid, int num) {
		if (qid == -1) {
			if (txtNumFeedback != null) {
				txtNumFeedback.setText("");
				txtNumFeedback.setVisibility(View.INVISIBLE);
			}
		} else {
			IECueCard q = cards.get(currentPage);
			if (q.CueCardID == qid) {
				if (txtNumFeedback != null) {
					txtNumFeedback.setText(String.valueOf(num));
					txtNumFeedback.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Parses a comma list such as "3, 7,12" and flags cards 3, 7 and 12. Flags are only ever set,
	 * never cleared. An empty list just re-evaluates the answer button, which is enabled only for
	 * a flagged, enabled card while idle.
	 */
	private void updateNumSamples(String qids) {
		String[] ids = qids.split(",");
		for (IECueCard q : cards) {
			for (String cid : ids) {
				if (String.valueOf(q.CueCardID).equalsIgnoreCase(cid.trim())) {
					q.HasModelAnswer = true;
					break;
				}
			}
		}

		IECueCard q = cards.get(currentPage);
		if (q.HasModelAnswer && q.isCueCardEnabled() && !isRecording && !isPlaying) {
			btnAnswer.setEnabled(true);
			btnAnswer.setTextColor(Color.parseColor(GlobalVars.gGREEN_COLOR));
		} else {
			btnAnswer.setEnabled(false);
			btnAnswer.setTextColor(Color
					.parseColor(GlobalVars.gDISABLETEXT_COLOR));
		}
	}

	/**
	 * On any failure, an empty list is passed, which keeps earlier flags and re-applies the answer
	 * button rule.
	 */
	private void getQuestionsWithSampleAnswers() {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("username", GlobalVars.gUserName);
		params.put("partno", 2);
		params.put("a", GlobalVars.gAppID);

		client.post(GlobalVars.gGetQuestionsWithSamplesURL, params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						try {
							String qids = response.getString("QuestionList");
							updateNumSamples(qids);
						} catch (JSONException e) {
							updateNumSamples("");
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						updateNumSamples("");
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						updateNumSamples("");
					}

				});
	}

	/**
	 * Keeps link navigation inside the dialog's WebView and hides the spinner once a page
	 * finishes.
	 */
	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			sampleProgressBar.setVisibility(View.GONE);
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		/**
		 * On the newer callback, any error of the page itself, not of an image or script in it,
		 * replaces the page with the inline message.
		 */
		@TargetApi(Build.VERSION_CODES.M)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request,
				WebResourceError error) {

			if (request.isForMainFrame()) {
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
		 * The older callback replaces the page with the inline message for any error it reports.
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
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
	 * Passes progress updates straight to the default behaviour.
	 */
	private class MyWebChromeViewClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
		}

	}
}
