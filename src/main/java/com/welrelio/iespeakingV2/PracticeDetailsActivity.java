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
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welrelio.iespeaking2.GlobalVars;
import com.welrelio.iespeaking2.R;
import com.welrelio.modelv2.IEDatabaseHandler;
import com.welrelio.modelv2.IEQuestion;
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
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class PracticeDetailsActivity extends FragmentActivity {

    /**
     * Built in initialisePaging over the same questions list, so page positions and list indexes
     * match one to one.
     */
    private QuestionPagerAdapter mPagerAdapter;
    private ViewPager mPager;
    private Button btnPlay, btnRecord, btnAnswer, btnRecordRemindDialogClose, btnUpload, btnUsersAnswers;
    private Button btnStopPlayingAnswer;
    /**
     * These dialogs are created on first use and then kept, so a later open only resets their
     * contents before show().
     */
    Dialog uploadDialog = null, userRegDialog = null, uploadRemindDialog = null, recordRemindDialog = null, TOUDialog = null;
    private TextView tvRecordStatus, tvPage;
	/**
	 * Counts consecutive 300 ms amplitude samples judged quiet during an auto recording; it is
	 * reset when a recording starts, on every loud sample and by AutoNext.
	 */
	private int NumSilences = 0;
	/**
	 * While true, page-change callbacks leave currentPage and playback alone, updateGUI hands off
	 * to AutoUpdateGUI, and the Play and Record buttons stop auto mode instead of acting.
	 */
	boolean bAutoModeIsOn = false;
    /**
     * Index into questions of the question on screen; next and prev wrap it, and onPageSelected
     * sets it from swipes when auto mode is off.
     */
    private int currentPage = 0;
    /**
     * Filled once in onCreate from the database; every method that reads
     * questions.get(currentPage) assumes the list is non-empty.
     */
    ArrayList<IEQuestion> questions;
    /**
     * Separate from myplayer so that playback of the user's own recording and of a model answer
     * never share a player state.
     */
    MediaPlayer modelAnswerPlayer = null;
    Dialog modelAnswerDialog = null;
    /**
     * Created lazily by initPlayer and kept across plays; it is reset between files and released
     * only in onDestroy.
     */
    MediaPlayer myplayer = null;
    /**
     * Created by initRecorder and released and nulled after each take, so every recording starts
     * from a fresh MediaRecorder.
     */
    MediaRecorder recorder = null;
    int MAX_TIME = 180; // will update to 120 sec for topic one automatically later
    boolean isRecording  = false;
    boolean isPlaying    = false;
    /**
     * Start of the current take; the timer tasks subtract it from the current time to get whole
     * seconds recorded.
     */
    Date startRecordTime;
    /**
     * A java.util.Timer runs its tasks on its own thread, so anything that touches views from it
     * goes through a main-looper Handler.
     */
    Timer recorderTimeout = null;
    /**
     * 1 selects the part-one question list and the 120 s limit; any other value selects the other
     * list and 180 s.
     */
    private int PartNo = 1;
    private int TopicID = 0;
    private String Topic = "";
    /**
     * Seconds recorded in the current take, written by the timer task and shown as the final
     * length once recording stops.
     */
    private int lenRecorded = 0;
    /**
     * Created in onCreate on the main thread, so runnables posted to it update views there even
     * when posted from the timer thread.
     */
    private Handler mHandler;
    QuickAction quickActionPlay;
    QuickAction quickActionRecord;
    /**
     * Set when a tip appears; showTooltip dismisses the tip once more than 10 seconds have passed
     * since this time.
     */
    Date tipShownTime;
    /**
     * Null until onCreateOptionsMenu runs; doAuto and the non-auto branch of AutoUpdateGUI
     * dereference it, so they need the menu to exist.
     */
    Menu mMenu;

    /**
     * Only the three values that pick the question list are kept; currentPage is not saved, and
     * onCreate always restarts at the first question.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	outState.putInt("PartNo", PartNo);
    	outState.putInt("TopicID", TopicID);
    	outState.putString("Topic", Topic);
        super.onSaveInstanceState(outState);
    }
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Any one of the three global no-ad flags is enough to drop ads for this screen.
		mNoAds = GlobalVars.gNoAdForCueCards || GlobalVars.gNoAdForTests  || GlobalVars.gNoAdForTopic1;
		// For example, with gBetweenClicks of 60000 and an ad tapped 30000 ms ago, elapsed is
		// below the gap and ads stay off; clearAds writes the click time this is measured from.
		long elapsed = System.currentTimeMillis() - GlobalVars.gLastTimeClickOnAd;
		if ( elapsed < GlobalVars.gBetweenClicks) {
			mNoAds = true;
		}
		
		// The layout is picked before any view lookup; the banner is searched for only later and
		// only when ads are on.
		if ( mNoAds ) {
			setContentView(R.layout.activity_practice_details_noads);
		} else {
			setContentView(R.layout.activity_practice_details);
		}
		
		GlobalVars.updateAppID();

		// Saved state wins over the intent so a recreated activity keeps its topic; a missing
		// Topic becomes an empty string because it is later set as title text.
		if (savedInstanceState != null) {
			PartNo = savedInstanceState.getInt("PartNo");
			TopicID = savedInstanceState.getInt("TopicID");
			Topic = savedInstanceState.getString("Topic");
            if ( Topic == null ) {
                Topic = "";
            }
		} else {
			Bundle extras = getIntent().getExtras();
	    	if (extras != null) {
	    		TopicID = extras.getInt("TopicID");
	    		// A missing PartNo defaults to 1 and a missing TopicID to 0.
	    		PartNo = extras.getInt("PartNo", 1);
	    		Topic = extras.getString("Topic");
                if ( Topic == null ) {
                    Topic = "";
                }
	    	}
		}
		
		// Fixing the current orientation keeps a device rotation from recreating the activity
		// while a recording or a playback is running.
		lockOrientation();
        try {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) {

        }

        IEDatabaseHandler db = new IEDatabaseHandler(this);
        // Part 1 uses the topic-1 query and a 120 s recording cap; every other part uses the
        // topic-3 query and 180 s.
        if ( PartNo == 1 ) {
       		questions = db.getQuestionsOfTopic1(TopicID);
            MAX_TIME  = 120;
        } else {
       		questions = db.getQuestionsOfTopic3(TopicID);
            MAX_TIME  = 180;
        }
        db.close();

        TextView tvTopic = (TextView) findViewById(R.id.textViewPracticeDetailsTitle);
        tvTopic.setText(Topic);

        btnUpload = (Button) findViewById(R.id.buttonPracticeDetailsUpload);
        btnUsersAnswers = (Button) findViewById(R.id.buttonPracticeDetailsUsersAnswers);

        btnUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnUploadHandler();
            }
        });

        btnUsersAnswers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnUsersAnswersHandler();
            }
        });

        // The count of online answers stays hidden until getNumOnlineAnswers gets a reply for the
        // question on screen.
        txtNumFeedback = (TextView)findViewById(R.id.textViewPracticeDetailsFeedback);
        if ( txtNumFeedback != null) {
            txtNumFeedback.setText("");
            txtNumFeedback.setVisibility(View.INVISIBLE);
        }

        btnPlay = (Button) findViewById(R.id.buttonPracticeDetailsPlay);
		btnRecord = (Button) findViewById(R.id.buttonPracticeDetailsRecord);
		tvRecordStatus = (TextView) findViewById(R.id.textViewPracticeDetailsRecordStatus);
		tvPage = (TextView) findViewById(R.id.textViewPracticeDetailsPage);
		btnAnswer = (Button) findViewById(R.id.buttonPracticeDetailsAnswer);
		
		tvRecordStatus.setText("");


        btnPlay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            // Tapping Play at all clears the play-tip need, so showPlayTip returns 2 and the tip
            // is marked done without being shown.
            need2ShowPlayTip = false;
                // In auto mode this button reads Stop Auto, so a tap ends auto mode instead of
                // toggling playback.
                if (bAutoModeIsOn) {
                    stopAutoMode();
                } else if (!isPlaying) {
                    play();
                } else {
                    stopPlaying();
                }
            }

        });

        btnAnswer.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
             btnAnswerHandler();
            }
        });
		
		btnRecord.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
                // Same as for Play: once Record has been used, the record tip counts as no longer
                // needed.
                need2ShowRecordTip = false;
                if ( bAutoModeIsOn ) {
		            stopAutoMode();
                } else {
                    if (!isRecording) {
                        startRecording();
                    } else {
                        stopRecording();
                    }
                }
			}
		});

        currentPage = 0;
        // If paging setup throws, mPager stays null; the code that follows does not depend on the
        // pager.
        try {
            initialisePaging();
        } catch (Exception e) {

        }

        initActionBar();

        // Makes the volume keys adjust the media stream that both players use, instead of the
        // ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AudioManager audio = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        if ( audio != null ) {
            // A media volume below 3 steps triggers two long toasts asking the user to turn the
            // sound up.
            if ( audio.getStreamVolume(AudioManager.STREAM_MUSIC) < 3 ) {
                Toast.makeText(this, "Your volume is too LOW. You may not hear the replays well", Toast.LENGTH_LONG).show();
                Toast.makeText(this, "Please turn your phone's volume UP",Toast.LENGTH_LONG).show();
            }
        }

        // Each tip is a QuickAction with one or two items; tapping an item passes its action id to
        // gotIT, which records the tip as seen in the database.
        ActionItem recordItem   = new ActionItem(ID_RECORD_TIP, "Press Record button to start recording your answer\n(Got it - Tap the message to dismiss it)", getResources().getDrawable(R.drawable.ic_info));
        quickActionRecord = new QuickAction(this, 1);
        quickActionRecord.addActionItem(recordItem);
        quickActionRecord.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {
                gotIT(actionId);
            }
        });

        ActionItem playItem   = new ActionItem(ID_PLAY_TIP, "After recording answer, tap Review button to review it\n(Got it - Tap the message to dismiss it)", getResources().getDrawable(R.drawable.ic_info));
        quickActionPlay = new QuickAction(this, 1);
        quickActionPlay.addActionItem(playItem);
        quickActionPlay.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {
                gotIT(actionId);
            }
        });

        ActionItem swipeItemL   = new ActionItem(ID_SWIPE_LEFT_TIP, "Swipe left to go to previous question", getResources().getDrawable(R.drawable.ic_swipe_left));
        ActionItem swipeItemR   = new ActionItem(ID_SWIPE_RIGHT_TIP, "Swipe right to go to next question\n(Got it - Tap the message to dismiss it)", getResources().getDrawable(R.drawable.ic_swipe_right));
        quickActionSwipe = new QuickAction(this, 1);
        quickActionSwipe.addActionItem(swipeItemL);
        quickActionSwipe.addActionItem(swipeItemR);
        quickActionSwipe.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {
                gotIT(actionId);
            }
        });

        // The tip cycle starts with the record tip; showTooltip moves tipShowing through 1, 2 and
        // 3 to 4, where it stops.
        tipShowing = 1;

        mHandler = new Handler();

		if ( !mNoAds ) {

            adMob = (AdView) findViewById(R.id.ad_p1_p3);
            if ( adMob != null ) {
                AdRequest adRequest = new AdRequest.Builder().build();
                // Leaving the app from a banner tap turns ads off for this screen through
                // clearAds.
                adMob.setAdListener(new AdListener() {

                    @Override
                    public void onAdLeftApplication() {
                        clearAds();
                    }
                });
                adMob.loadAd(adRequest);
            }

            // Counts sample-answer views so btnAnswerHandler can trigger an interstitial load on
            // the 3rd and 10th view.
            mSampleViews = 0;
            adHandler = new Handler();

            interstitial = new InterstitialAd(this);
            interstitial.setAdUnitId(GlobalVars.myAdInterstitialID);
            interstitial.setAdListener(new AdListener() {
                @Override
                public void onAdLeftApplication() {
                    clearAds();
                }

                // After an interstitial is dismissed, requestNewAd turns ads off again and
                // schedules the next load after the global delay.
                @Override
                public void onAdClosed() {
                    requestNewAd();
                    super.onAdClosed();
                }
            });

            // The first interstitial is not loaded at once: mNoAds goes true and the load runs
            // only after MilliSecsBetweenAds1.
            requestNewAd();
        }

        // Runs before any tip or network reply so the buttons and the page label match the first
        // question from the start.
        updateGUI();

        // Created here but first used in onResume, which runs after onCreate and starts the tip
        // cycle 10 seconds later.
        tipHandler = new Handler();

        btnUpload.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_upload, 0, 0, 0);
        btnAnswer.setCompoundDrawablesWithIntrinsicBounds(R.drawable.answers, 0, 0, 0);
        btnUsersAnswers.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_online, 0, 0, 0);
        // The reply marks which questions have sample answers and enables the Answer button for
        // the current one.
        getQuestionsWithSampleAnswers();
	}

    private int mSampleViews = 0;
    int CurrentAd = 0;
    private AdView adMob;
    private boolean mNoAds = false;
    private InterstitialAd interstitial;

    /**
     * Posts runnable, the delayed interstitial load; onDestroy and clearAds remove it so a pending
     * load cannot turn ads back on.
     */
    private Handler adHandler;
    /**
     * Loading the interstitial and clearing mNoAds happen together, so showInterstitials can show
     * an ad only after a load has been requested.
     */
    private Runnable runnable = new Runnable() {
        public void run() {
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitial.loadAd(adRequest);
            mNoAds = false;
        }
    };

    /**
     * mNoAds is set true here so showInterstitials shows nothing until the delayed load runs. This
     * also hides the banner pause/resume calls, since those check the same flag.
     */
    private void requestNewAd() {
        mNoAds = true;
        // The delay is a global that showInterstitials raises by 120000 ms on each ad shown, so
        // interstitials get rarer over the session.
        adHandler.postDelayed(runnable, GlobalVars.MilliSecsBetweenAds1);
    }

    /**
     * Requests the orientation the screen is in now; before API 9 only plain landscape and
     * portrait exist, so the rotation check is skipped there.
     */
    @SuppressLint("InlinedApi") 
	private void lockOrientation() {
		switch (getResources().getConfiguration().orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
				// we are in landscape only for older devices - for those newer than 2.3 we do analysis below
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); 
			} else {
				// this code is used to lock orientation in its' current state
				int rotation = getWindowManager().getDefaultDisplay().getRotation();
				// The rotation is read to tell apart the upside-down landscape, since requesting
				// plain LANDSCAPE would flip a device held the other way.
				if (rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270) { // reverse orientations are only available on API 9 or up
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE); // rotate 180 degrees
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); 
				}
			}
			break;

		case Configuration.ORIENTATION_PORTRAIT:
			// this code is used to lock orientation in its' current state
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
			} else {
				int rotation = getWindowManager().getDefaultDisplay().getRotation();
				// Same idea for portrait: these two rotations are mapped to the reversed portrait
				// so the screen stays as the user holds it.
				if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_180) { // reverse orientations are only available on API 9 or up
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT); // rotate 180 degrees
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
				}
			}
			break;
		}
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Kept so the auto-mode code can later change the title and enabled state of menu items.
    	mMenu = menu;
        getMenuInflater().inflate(R.menu.practice_details, menu);
        try {
            // The auto item is inflated but hidden, so it cannot be chosen from the menu; the
            // lookup is guarded in case it is missing.
            MenuItem auto = menu.findItem(R.id.practice_details_auto);
            if ( auto != null ) {
                auto.setVisible(false);
            }
        } catch (Exception e) {

        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

    	
    	switch (item.getItemId()) {
    	// Leaving through the up arrow is one of the points where an interstitial may be shown
    	// before the screen closes.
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
    		
    	// Consumed here without doing anything.
    	case R.id.practice_details_auto:
    		break;
 
    	default:
    		ret = super.onOptionsItemSelected(item);
    		break;
    	}
    	
    	return ret;
    }

    @SuppressLint("NewApi")
	private void initActionBar() { 
    	// getActionBar exists only from API 11, which is why the call sits behind the version
    	// check.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
	    		ActionBar ac = getActionBar();
	    		if ( ac != null ) {
		    		ac.setDisplayHomeAsUpEnabled(true);
	    		}
            } catch (Exception e) {

            }
    	}
    }

    /**
     * Wires the pager to the question list and keeps playback, recording and currentPage in step
     * with page changes.
     */
    private void initialisePaging() {

        int current = 0;
        mPagerAdapter = new QuestionPagerAdapter(super.getSupportFragmentManager(), questions);

        mPager = (ViewPager) findViewById(R.id.viewpagerPractice);
        mPager.setAdapter(mPagerAdapter);
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Any scroll clears the swipe-tip need; in auto mode nothing else is stopped,
                // because AutoNext turns pages with an animated setCurrentItem that also fires
                // this callback.
                need2ShowSwipeTip = false;
            	if ( !bAutoModeIsOn ) {
            		tvRecordStatus.setText("");
	                if ( isPlaying ) {
	                    stopPlaying();
	                }
	                if ( isRecording ) {
	                    stopRecording();
	                }
            	}
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
            	// In auto mode currentPage was already moved by next(), so the swipe is not taken
            	// as a user page change here.
            	if ( !bAutoModeIsOn ) {
	                currentPage = position;
	                updateGUI();
                    showInterstitials();
            	} 
            }
        });

        mPager.setCurrentItem(current);
    }




    /**
     * Wraps around: with 5 questions, calling next on index 4 gives 5, which is not less than
     * size, so the pager goes back to 0.
     */
    private void next() {
        ++currentPage;
        if (currentPage >= questions.size()) {
            currentPage = 0;
        }

        mPager.setCurrentItem(currentPage, true);
    }

    /**
     * Wraps the other way: prev on index 0 gives -1, which becomes size - 1, for example 4 with 5
     * questions.
     */
    private void prev() {
    	--currentPage;
        if (currentPage < 0) {
            currentPage = questions.size() - 1;
        }

        mPager.setCurrentItem(currentPage, true);
    }

    /**
     * Does nothing if no player exists yet; otherwise stops it, resets it to the idle state so
     * play() can set a new data source, and refreshes the buttons.
     */
    private void stopPlaying() {
        if ( myplayer != null ) {
		    try {
			    // stop() is called only while playing; an IllegalStateException from a player in
			    // an odd state is swallowed so the reset below still runs.
			    if ( myplayer.isPlaying() ) {
			        myplayer.stop();
			    }
            } catch (IllegalStateException ie) {
			    
		    }
            myplayer.reset();
            isPlaying = false;
            updateGUI();
        }
    }

    /**
     * Plays the current question's own recording synchronously from its file path; the completion
     * listener set in initPlayer ends it with stopPlaying.
     */
    private void play() {
    	initPlayer();

        IEQuestion q = questions.get(currentPage);

        String sFileName = q.getWaveFilePath();
        try {
            // The flag is raised before prepare so updateGUI shows Stop; any failure, such as a
            // missing file, lowers it again and the buttons return to normal.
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
     * Creates the player only once; the completion listener routes the end of a file through
     * stopPlaying, so state and buttons are reset.
     */
    private void initPlayer() {
        if ( myplayer == null ) {
            myplayer = new MediaPlayer();
            myplayer.setOnCompletionListener(new OnCompletionListener() {

                public void onCompletion(MediaPlayer mp) {
                    stopPlaying();
                }
            });
            
            myplayer.setOnPreparedListener(new OnPreparedListener() {

                public void onPrepared(MediaPlayer mp) {
                    
                }
            });
            
            myplayer.setOnVideoSizeChangedListener(new OnVideoSizeChangedListener() {

                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    
                }
            });
        }
        
    }
    
    /**
     * Same lazy setup as initPlayer, for the model-answer player; its completion handler works on
     * views, so it posts to the main looper first.
     */
    private void initModelAnswerPlayer() {
        if ( modelAnswerPlayer == null ) {
            modelAnswerPlayer = new MediaPlayer();
            
            modelAnswerPlayer.setOnCompletionListener(new OnCompletionListener() {

                public void onCompletion(MediaPlayer mp) {
                    final Handler refresh = new Handler(Looper.getMainLooper());
                    refresh.post(new Runnable() {
                        public void run()
                        {
                            btnStopPlayingAnswer.setText("Play");
                            showInterstitials();
                        }
                    });
                   
                }
            });
            
            modelAnswerPlayer.setOnPreparedListener(new OnPreparedListener() {

                public void onPrepared(MediaPlayer mp) {
                    
                }
            });
            
            modelAnswerPlayer.setOnVideoSizeChangedListener(new OnVideoSizeChangedListener() {

                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    
                }
            });
        }
        
    }

    /**
     * Rebuilds Play, Record and Answer from isRecording, isPlaying and the current question, then
     * the page label and upload colours, all on the main thread.
     */
    private void updateGUI() {

    	if ( bAutoModeIsOn ) {
    		AutoUpdateGUI();
    		return;
    	}
  
        // Posting to the main looper lets the Timer thread call this method too; the runnable
        // reads the flags when it runs, not when it was posted.
        final Handler refresh = new Handler(Looper.getMainLooper());
        refresh.post(new Runnable() {
            public void run()
            {
            	// While recording, Record becomes Stop and Review and Answer are disabled so no
            	// playback can start on the file being written.
            	if ( isRecording ) {
                    btnRecord.setText("Stop");
                    btnRecord.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_mic_green, 0, 0, 0);
	                btnPlay.setEnabled(false);
                    btnPlay.setTextColor(Color.parseColor(GlobalVars.gDISABLETEXT_COLOR));
                    
	                btnAnswer.setEnabled(false);
                    btnAnswer.setTextColor(Color.parseColor(GlobalVars.gDISABLETEXT_COLOR));
                    
            	} else {
                    btnRecord.setText("Record");
                    btnRecord.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_mic_red, 0, 0, 0);
	                
            		// Idle: Review is enabled only when the question has a recorded file, and
            		// Answer only when the question is flagged as having a sample answer.
            		if ( !isPlaying ) {
				        IEQuestion q = questions.get(currentPage);

				        if ( q.hasRecordedFile() ) {
				            btnPlay.setEnabled(true);
                            btnPlay.setTextColor(Color.parseColor(GlobalVars.gGREEN_COLOR));
				        } else {
				            btnPlay.setEnabled(false);
                            btnPlay.setTextColor(Color.parseColor(GlobalVars.gDISABLETEXT_COLOR));
				        }
		                if (q.HasSampleAnswer) {
		                    btnAnswer.setEnabled(true);
                            btnAnswer.setTextColor(Color.parseColor(GlobalVars.gGREEN_COLOR));
		                } else {
		                    btnAnswer.setEnabled(false);
                            btnAnswer.setTextColor(Color.parseColor(GlobalVars.gDISABLETEXT_COLOR));
		                }
            		}
            	}
            	
            	
                // While playing, Play becomes Stop and Record and Answer are disabled, so the file
                // being played cannot be overwritten.
                if ( isPlaying ) {
                    btnPlay.setText("Stop");
                    btnPlay.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_stop, 0, 0, 0);
	                btnRecord.setEnabled(false);
                    btnRecord.setTextColor(Color.parseColor(GlobalVars.gDISABLETEXT_COLOR));
	                
	                btnAnswer.setEnabled(false);
                    btnAnswer.setTextColor(Color.parseColor(GlobalVars.gDISABLETEXT_COLOR));
	                
                } else {
                    btnPlay.setText("Review");
                    btnPlay.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_play, 0, 0, 0);
	                
		            if ( !isRecording ) {
		                btnRecord.setEnabled(true);
                        btnRecord.setTextColor(Color.parseColor(GlobalVars.gGREEN_COLOR));
	                   
		                IEQuestion q = questions.get(currentPage);
		                if (q.HasSampleAnswer) {
		                    btnAnswer.setEnabled(true);
                            btnAnswer.setTextColor(Color.parseColor(GlobalVars.gGREEN_COLOR));
		                } else {
		                    btnAnswer.setEnabled(false);
                            btnAnswer.setTextColor(Color.parseColor(GlobalVars.gDISABLETEXT_COLOR));
		                }
		            }
                }

                // One-based position over the total, for example 2/5 when currentPage is 1 and
                // there are 5 questions.
                String page = String.valueOf(currentPage+1) + "/" + String.valueOf(questions.size());
                tvPage.setText(page);

                updateButtonsState();

                // Each refresh sends a request for the current question's online answer count;
                // showNumAnswers drops replies meant for another question.
                getNumOnlineAnswers();
            }
        });

    }

    /**
     * May run on the Timer thread when the time limit is hit, so it touches views only through
     * updateRecordingStatus and updateGUI, which both post to the main looper.
     */
    private void stopRecording() {
        if ( recorder != null ) {
        	try {
                // stop() throws a RuntimeException when nothing was captured (a very short
                // recording); it is caught, and the recorder is still released and set to null.
                recorder.stop();
                recorder.reset();
        	} catch (IllegalStateException ise) {
        		
        	} catch (RuntimeException e) {
        		
        	} finally {
                recorder.release();
        	}
            // Nulling the recorder makes initRecorder build a new instance for the next take,
            // since a released MediaRecorder cannot be reused.
            recorder = null;
        }
        isRecording = false;
        // Cancelling ends the once-a-second task; startRecording always builds a new Timer,
        // because a cancelled Timer cannot schedule again.
        if (recorderTimeout != null) {
            recorderTimeout.cancel();
        }
        // Shows the final length from the last timer tick, for example 12s recorded.
        updateRecordingStatus(lenRecorded, true);
        updateGUI();
    }
    
    /**
     * Posts to the main looper because the Timer thread calls it every second; stopped picks the
     * final wording over the running counter.
     */
    private void updateRecordingStatus(final int secs, final boolean stopped) {
        final Handler refresh = new Handler(Looper.getMainLooper());
        refresh.post(new Runnable() {
            public void run()
            {
                if ( stopped ) {
                    tvRecordStatus.setText(String.valueOf(secs) + "s recorded.");
                } else {
                    tvRecordStatus.setText("Recording..." + String.valueOf(secs) + "s");
                }
            }
        });
    }
    
    /**
     * Writes the disclaimer update to the database and then opens the model answer.
     */
    private void onCloseDisclaim( boolean notshowagain ) {
        IEDatabaseHandler db = new IEDatabaseHandler(this);
        db.updateModelAnswerDisclaim( );
        db.close();
        
        playModelAnswer( );
        
        return;
    }
    

    
    /**
     * Counts sample views for the ad logic, then either shows the disclaimer dialog or goes
     * straight to the model answer, based on the database flag.
     */
    private void btnAnswerHandler() {
		if ( !mNoAds) {
			++mSampleViews;
			// On the 3rd and the 10th view the interstitial load runs at once rather than after
			// the delay; the counter goes back to 0 on the 21st view, so the cycle repeats.
			if (mSampleViews == 3 || mSampleViews == 10) {
                try {
                    adHandler.post(runnable);
                } catch (Exception e) {

                }
			}

			if (mSampleViews > 20) {
				mSampleViews = 0;
			}
		}

	    int needNotShow = 0;

        IEDatabaseHandler db = new IEDatabaseHandler(this);
        needNotShow = db.NeedNotShowModelAnswerDisclaim();
        db.close();
        // 0 from the database means the disclaimer must be shown; any other value skips it.
        if ( needNotShow == 0 ) {
            final Dialog d = new Dialog(this);
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
            d.setContentView(R.layout.dialog_answer_disclaim);
            Button dialogOK = (Button) d.findViewById(R.id.buttonDisclaimOK);
            CheckBox chkDoNotShow = (CheckBox)d.findViewById(R.id.checkBoxDisclaimGotIt);
            // Ticking the checkbox acts as a close: it records the disclaimer, opens the answer
            // and dismisses the dialog, just as OK does.
            chkDoNotShow.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    onCloseDisclaim( true );
                    d.dismiss();
                }
            });
            dialogOK.setOnClickListener(new OnClickListener() {
    
                @Override
                public void onClick(View v) {
                    onCloseDisclaim ( false );
                    d.dismiss();
                }
            });
            
            d.show();
        } else {
            playModelAnswer();
        }

    }
    
    /**
     * Opens the sample answer page for the current question in a reused WebView dialog; nothing
     * happens if the question is not flagged as having one.
     */
    private void playModelAnswer() {

        IEQuestion q = questions.get(currentPage);
        if ( q.HasSampleAnswer ) {
            // show the sample answer page in a dialog with a webview
            if ( modelAnswerDialog == null ) {
                modelAnswerDialog = new Dialog(this);
                modelAnswerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                modelAnswerDialog.setContentView(R.layout.dialog_sample_answer);
                modelAnswerDialog.setCancelable(false);
                Button dialogClose = (Button) modelAnswerDialog.findViewById(R.id.buttonSampleDialogClose);
                dialogClose.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                    	// Loading a blank page before dismissing stops the sample page, so it does
                    	// not keep running or playing audio behind the closed dialog.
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
            // Shown on every open and hidden again in onPageFinished, so it covers the time the
            // page takes to load.
            sampleProgressBar.setVisibility(View.VISIBLE);

            String url = GlobalVars.gSampleAnswersURL;
            // The query carries the user name, question id, part number and app id appended to
            // gSampleAnswersURL.
            url += "username=" + GlobalVars.gUserName + "&questionid=" + q.ID + "&PartNo=" + String.valueOf(PartNo) + "&a=" + GlobalVars.gAppID;
            sampleWebView.loadUrl(url);
            
            modelAnswerDialog.show();
        }
    }
    

    /**
     * Records the current question's answer to its file, replacing any earlier take, and starts a
     * once-a-second timer that updates the counter and enforces MAX_TIME.
     */
    private void startRecording() {
    	// Setting RESULT_OK here means the caller gets an OK result when this activity finishes,
    	// once any recording was started.
    	setResult(RESULT_OK);
		isRecording = true;
        startRecordTime = new Date();
        lenRecorded = 0;
        

        IEQuestion q = questions.get(currentPage);
        // reset uploaded status as the answer is being re-recorded
        q.RemoveUploadedInfo();
        // The take is written to the question's own path, so the Review button plays back exactly
        // this file.
        String FileName =  q.getWaveFilePath();

        try {
        	initRecorder();
            recorder.setOutputFile(FileName);
            recorder.prepare();
            recorder.start();
            // The question is marked as practised only after the recorder has actually started.
            q.markDonePractising(this);
        } catch (Exception e) {
            isRecording = false;
        }

        if (isRecording) {

            // A cancelled Timer cannot schedule again, so any earlier Timer is cancelled and a new
            // one is built for this take.
            if (recorderTimeout == null) {
                recorderTimeout = new Timer();
            } else {
                recorderTimeout.cancel();
                recorderTimeout = new Timer();
            }

            // The first tick comes one second in. With MAX_TIME 120, the tick where 121 whole
            // seconds have passed sees 121 > 120 and stops the recording from the Timer thread.
            recorderTimeout.scheduleAtFixedRate(new TimerTask() {

                        public void run() {
                            
                            lenRecorded = (int) (new Date().getTime() - startRecordTime.getTime()) / 1000;
                            updateRecordingStatus ( lenRecorded, false );
                            if (lenRecorded > MAX_TIME) {
                                stopRecording();
                            }
                        }
                    }, 1000, 1000);

        } else {
            // Runs on the main thread because startRecording is called from the Record button
            // click.
            tvRecordStatus.setText("Error starting recording agent");
        }
        updateGUI();
    }
    
    /**
     * Reuses the recorder if there is one and resets it; the source, then format, then encoder
     * order follows the state order MediaRecorder requires.
     */
    private void initRecorder() {
    	if ( recorder == null ) {
            recorder = new MediaRecorder();
    	}
    	recorder.reset();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // The sampling rate comes from the global setting, so all takes share one rate.
        recorder.setAudioSamplingRate(GlobalVars.gSampleRate);
    }

    @Override
    protected void onPause() {
        // stop the tip handler and hide any shown tip
        try {
            // Removing the pending tooltip callback stops the tip cycle while paused; onResume
            // posts it again if tips remain.
            if (tipHandler != null) {
                tipHandler.removeCallbacks(showTooltip);
            }

            if ( isShowingTip ) {
                quickActionPlay.dismiss();
                quickActionRecord.dismiss();
                quickActionSwipe.dismiss();
            }

        } catch (Exception e) {

        }


        // Playback and recording end when the screen is left, so the recording timer and the
        // player never run while the activity is paused.
        if ( isPlaying ) {
            stopPlaying();
        }
        tvRecordStatus.setText("");
        if ( isRecording ) {
            stopRecording();
        }
        updateGUI();
        
        // Only a playing model answer is stopped here; the player itself is kept until onDestroy.
        if (  modelAnswerPlayer != null) {
            try {
                if ( modelAnswerPlayer.isPlaying() ) {
                    modelAnswerPlayer.stop();
                    btnStopPlayingAnswer.setText("Play");
                }
            } catch (IllegalStateException ie) {
                
            }
        }

		// The banner is paused only when ads are on; the same flag guards resume in onResume.
		if (!mNoAds) {
			if ( adMob != null ) {
				adMob.pause();
			}
		}


	   super.onPause();
	}
    
    @Override
    protected void onDestroy() {
        // The engine is a shared global, so stopping it cuts off any question still being spoken
        // for this screen.
        if ( GlobalVars.gTTS != null ) {
            GlobalVars.gTTS.stop();
        }
        if (recorderTimeout != null) {
            recorderTimeout.cancel();
        }
        
        // Unlike stopPlaying, this releases the player, because the activity will not use it
        // again.
        if ( myplayer != null ) {
		    try {
			    if ( myplayer.isPlaying() ) {
			        myplayer.stop();
			    }
            } catch (IllegalStateException ie) {
			    
		    }
            myplayer.reset();
            myplayer.release();
        }
        
        if ( recorder != null ) {
        	try {
                recorder.stop();
                recorder.reset();
        	} catch (IllegalStateException ise) {
        		
        	} catch (RuntimeException e) {
        		
        	} finally {
                recorder.release();
        	}
            recorder = null;
        }
        
        // The model-answer player is released in its own try block so a failure there does not
        // skip the ad cleanup below.
        if (  modelAnswerPlayer != null) {
            try {
                if ( modelAnswerPlayer.isPlaying() ) {
                    modelAnswerPlayer.stop();
                }
            } catch (IllegalStateException ie) {
                
            }
            
            try {
	        	modelAnswerPlayer.reset();
	            modelAnswerPlayer.release();
	            modelAnswerPlayer = null;
            } catch (Exception e) {
            	
            }
        }

        // Removing the delayed interstitial load keeps it from firing after the activity has gone.
        try {
            if (adHandler != null) {
                adHandler.removeCallbacks(runnable);
            }
        } catch (Exception e) {

        }

		// mNoAds is also true while an interstitial is pending, so the banner is checked itself.
		if ( adMob != null ) {
			adMob.destroy();
		}


		// Hands orientation back to the sensor, undoing lockOrientation.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        super.onDestroy();
        
        
    }

    /**
     * Shows a loaded interstitial only when ads are on; each show adds two minutes to the global
     * delay that requestNewAd uses, and the close listener then schedules the next load.
     */
    private void showInterstitials() {
		if ( !mNoAds) {
            try {
                if ((interstitial != null) && interstitial.isLoaded()) {
                    GlobalVars.MilliSecsBetweenAds1 += 120000; // increase the delay between ads by 2 mins
                    interstitial.show();
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Leaving with the back key is another point where a ready interstitial may be shown first.
     */
    @Override
	public void onBackPressed() {
        showInterstitials();
		super.onBackPressed();
	}
	
    /**
     * Switches the screen into auto mode and asks the current question; if the user ticked the
     * checkbox, the database is told not to show the info dialog again.
     */
    private void doAuto( boolean donotshowagain ) {

        if ( donotshowagain ) {
            IEDatabaseHandler db = new IEDatabaseHandler(this);
            db.updateAutoDialogShownDB();
            db.close();
        }
        
        bAutoModeIsOn = true;
        // Needs mMenu from onCreateOptionsMenu; next and prev are disabled so only the auto flow
        // turns pages.
        mMenu.findItem(R.id.practice_details_auto).setTitle("Stop Auto");
        MenuItem nextItem = mMenu.findItem(R.id.practice_details_next);
        nextItem.setEnabled(false);
        MenuItem prevItem = mMenu.findItem(R.id.practice_details_prev);
        prevItem.setEnabled(false);
        
        btnPlay.setText("Stop Auto");
        btnPlay.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_stop, 0, 0, 0);
        btnPlay.setEnabled(true);

        // Record is greyed out but left enabled, because in auto mode its click stops auto mode.
        btnRecord.setTextColor(Color.parseColor(GlobalVars.gDISABLETEXT_COLOR));
        AutoAskQuestion();
    }
    
    /**
     * Toggles auto mode: if it is on, it is stopped; otherwise it starts at once or after the info
     * dialog, based on the database flag.
     */
    private void auto() {

    	if ( bAutoModeIsOn ) {
    		bAutoModeIsOn = false;
    		stopAutoMode();
    		return;
    		
    	}
    	
        int neednotshow = 0;
        
        IEDatabaseHandler db = new IEDatabaseHandler(this);
        neednotshow = db.NeedNotShowAutoDialogInfo( );
        db.close();
        // 1 from the database means the info dialog was dismissed for good, so auto mode starts at
        // once.
        if ( neednotshow == 1 ) {
        	doAuto(false);
        } else {
	        final Dialog dialog = new Dialog(this);
	        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        dialog.setContentView(R.layout.auto_forward_info_dialog);
	        // The dialog is made full width by copying its window attributes and changing only the
	        // width and height.
	        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();  
	        Window window = dialog.getWindow();  
	        lp.copyFrom(window.getAttributes());  
	        lp.width = WindowManager.LayoutParams.MATCH_PARENT;  
	        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;  
	        window.setAttributes(lp);
	        dialog.setCanceledOnTouchOutside(false);
	        dialog.setCancelable(false);
	        dialog.setTitle("IE Speaking will:");
	        Button dialogDone = (Button) dialog.findViewById(R.id.buttonAutoOK);
	        dialogDone.setOnClickListener(new OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                // The checkbox is read at the moment OK is tapped, so only its final state
	                // counts.
	                CheckBox chkNoAgain = (CheckBox) dialog.findViewById(R.id.checkBoxAutoDoNotShow);
	                doAuto(chkNoAgain.isChecked());
	                dialog.dismiss();
	                
	            }
	        });
	        
			dialog.show();
        }
    }
    
    /**
     * Called on the main thread after each auto take; it resets the silence count, then either
     * says the topic has ended or moves to the next question and asks it.
     */
    private void AutoNext() {
        NumSilences = 0;
 		// For example, with 5 questions the end is reached on index 4, and auto mode is stopped
 		// here only if the end speech throws.
 		if ( currentPage >= questions.size()-1) {
 			if ( AutoSayEndTopic() == 0 ) {
 				stopAutoMode();
 			}
 		} else {
			tvRecordStatus.setText("");
	        next();
	        AutoAskQuestion();
 		}
    }
    
    /**
     * Speaks the end-of-topic sentence with QUEUE_FLUSH, dropping any speech still queued; it
     * returns 0 only when speaking throws, and 1 otherwise, even when there is no engine.
     */
    private int AutoSayEndTopic() {
    	int ret = 1;
    	String text = "This is the end of the topic.";
        try {
	        HashMap<String, String> myHashRender = new HashMap<String, String>();
	        myHashRender.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "-1779");
            if ( GlobalVars.gTTS != null ) {
                GlobalVars.gTTS.speak(text, TextToSpeech.QUEUE_FLUSH, myHashRender);
            }
        } catch (Exception e) {
        	ret = 0;
        }
    	return ret;
    }
    
    
    /**
     * Speaks the current question's DecryptedQuestionText with the question id as the utterance
     * id; with no engine, recording starts at once.
     */
    private void AutoAskQuestion() {
    	if ( bAutoModeIsOn ) {
            IEQuestion q = questions.get(currentPage);
            try {
                HashMap<String, String> myHashRender = new HashMap<String, String>();
                myHashRender.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, String.valueOf(q.ID));
                if ( GlobalVars.gTTS != null ) {
                    GlobalVars.gTTS.speak(q.DecryptedQuestionText, TextToSpeech.QUEUE_FLUSH, myHashRender);
                } else {
                    // speaking not available so skip to answer/record
                    AutoStartRecording();
                }
            } catch (Exception e) {
            	
            }
    	}
    }    
        
        
    /**
     * Auto-mode recording: like startRecording, but polled every 300 ms for the level, and it ends
     * on silence or the time limit by way of AutoStopRecording, which then moves on.
     */
    public void AutoStartRecording() {

    	// Same as in startRecording: any take makes the activity's result RESULT_OK.
    	setResult(RESULT_OK);

        isRecording = true;
        startRecordTime = new Date();
        lenRecorded = 0;
        NumSilences = 0;

        IEQuestion q = questions.get(currentPage);
        String FileName =  q.getWaveFilePath();


        try {
        	initRecorder();
            isRecording = true;
            recorder.setOutputFile(FileName);
            recorder.prepare();
            recorder.start();
            q.markDonePractising(this);
        } catch (Exception e) {
            isRecording = false;
        }

        if (isRecording) {
            if (recorderTimeout == null) {
                recorderTimeout = new Timer();
            } else {
                recorderTimeout.cancel();
                recorderTimeout = new Timer();
            }

            // Runs 300 ms after start and every 300 ms after, so the second count and the silence
            // count update at that rate.
            recorderTimeout.scheduleAtFixedRate(new TimerTask() {
                        public void run() {

                            if ( isRecording ) { // for cases when it is stopped in main thread (onpause) but still running here
                                lenRecorded = (int) (new Date().getTime() - startRecordTime.getTime()) / 1000;
                                updateRecordingStatus ( lenRecorded, false );
                                if (lenRecorded > MAX_TIME) {
                                    AutoStopRecording();
                                }
                                
	                            // stop after 10 consecutive quiet samples
	                            if ( getAmplitude() > 0.9 ) {
	                                NumSilences = 0;
	                            } else {
	                                NumSilences++;
	                            }
	                            // Ten quiet samples in a row at 300 ms each is about 3 seconds of
	                            // silence before the take ends.
	                            if ( NumSilences >= 10 ) {
	                                AutoStopRecording();
	                            }
	                            
                            }
                        }
                    }, 300, 300);
 
            AutoUpdateGUI();

        } else {

        	// The error goes through mHandler, bound to the main thread in onCreate, so this
        	// method can report from any thread.
        	mHandler.post(new Runnable() {

        		public void run() {
        			tvRecordStatus.setText("Error starting recording agent");				
				}
			});

        }

    }

    /**
     * Same teardown as stopRecording but refreshes through AutoUpdateGUI, then posts AutoNext so
     * the next question is handled on the main thread.
     */
    private void AutoStopRecording() {
        if ( recorder != null ) {
        	try {
                recorder.stop();
                recorder.reset();
        	} catch (IllegalStateException ise) {
        		
        	} catch (RuntimeException e) {
        		
        	} finally {
                recorder.release();
        	}
            recorder = null;
        }
        isRecording = false;
        if (recorderTimeout != null) {
            recorderTimeout.cancel();
        }
        updateRecordingStatus(lenRecorded, true);
        AutoUpdateGUI();


        // The Timer thread calls this method, and AutoNext moves the pager and starts speech, so
        // it is posted to mHandler.
        mHandler.post(new Runnable() {

    		public void run() {
     			AutoNext(); //perform on main thread
		     }
	    });
    }  


    /**
     * The flag is cleared first, so the stopRecording call below refreshes through the normal
     * updateGUI path and page changes are handled normally again.
     */
    private void stopAutoMode() {
    	bAutoModeIsOn = false;
        if ( GlobalVars.gTTS != null ) {
            GlobalVars.gTTS.stop();
        }
        if ( isRecording ) {
            stopRecording();
        }
        AutoUpdateGUI();
	}
           
    /**
     * In auto mode, Play becomes Stop Auto and Record shows the take state; otherwise it restores
     * the normal labels and re-enables next and prev, which needs mMenu.
     */
    private void AutoUpdateGUI() {
        final Handler refresh = new Handler(Looper.getMainLooper());
        refresh.post(new Runnable() {
            public void run()
            {
            	if ( bAutoModeIsOn ) {
                    btnPlay.setText("Stop Auto");
                    btnPlay.setTextColor(Color.parseColor(GlobalVars.gGREEN_COLOR));
                    btnPlay.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_stop, 0, 0, 0);
                    btnPlay.setEnabled(true);
                    // Record keeps the disabled colour but stays enabled, since a tap on it ends
                    // auto mode.
                    btnRecord.setTextColor(Color.parseColor(GlobalVars.gDISABLETEXT_COLOR));
                    if (isRecording) {
                        btnRecord.setText("Stop");
                        btnRecord.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_mic_green, 0, 0, 0);
                        btnRecord.setEnabled(true);
                    } else {
                        btnRecord.setText("Record");
                        btnRecord.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_mic_red, 0, 0, 0);
                        btnRecord.setEnabled(true);
                    }
	        	} else {
                    btnRecord.setText("Record");
                    btnRecord.setTextColor(Color.parseColor(GlobalVars.gGREEN_COLOR));
                    btnRecord.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_mic_red, 0, 0, 0);
	                IEQuestion q = questions.get(currentPage);
	
                    if (q.hasRecordedFile()) {
	                    btnPlay.setEnabled(true);
                        btnPlay.setTextColor(Color.parseColor(GlobalVars.gGREEN_COLOR));
                    } else {
	                    btnPlay.setEnabled(false);
                        btnPlay.setTextColor(Color.parseColor(GlobalVars.gDISABLETEXT_COLOR));
	                }

                    // Leaving auto mode labels this button Play, while updateGUI uses Review for
                    // the same button.
                    btnPlay.setText("Play");
                    btnPlay.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_play, 0, 0, 0);
	                mMenu.findItem(R.id.practice_details_auto).setTitle("Auto");

                    MenuItem nextItem = mMenu.findItem(R.id.practice_details_next);
	                nextItem.setEnabled(true);
                    MenuItem prevItem = mMenu.findItem(R.id.practice_details_prev);
	                prevItem.setEnabled(true);

	        	}
                String page = String.valueOf(currentPage+1) + "/" + String.valueOf(questions.size());
                tvPage.setText(page);

                updateButtonsState();
            }
        });
    }
    
    /**
     * Scales the recorder's peak level to a ratio of 2700; with no recorder, or a recorder in the
     * wrong state, it returns 0, which counts as silence.
     */
    public double getAmplitude() {
        double ret = 0;
        if (recorder != null) {
        	try {
                // getMaxAmplitude gives the peak since the last call. A peak of 2700 gives 1.0 and
                // counts as voice; 2000 gives about 0.74 and counts as quiet; the cut of 0.9 is a
                // peak of 2430.
                ret = (recorder.getMaxAmplitude() / 2700.0);
        	} catch (IllegalStateException ise) {
        		
        	}
        } else {
            ret =  0;
        }
        
		return ret;
    }

    /**
     * Returns 1 when the record tip is already stored as shown, 2 when the user has already used
     * Record so the tip is not needed, and 0 after showing it now.
     */
    private int showRecordTip() {

        int ret = 1;
        IEDatabaseHandler db = new IEDatabaseHandler(this);
        IETip recordTip = db.getIETip("record");
        if ( recordTip.hasTipShown() ) {
            db.close();
            ret = 1;
        } else {
            if ( !need2ShowRecordTip ) {
                db.close();
                ret = 2;
            } else {
                recordTip.Shown += 2; // so will be considered as shown in current execution and not need to show again after closed
                recordTip.updateTipShown(this);
                db.close();
                isShowingTip = true;
                tipShownTime = new Date();
                // The popup is skipped if the activity is finishing, but the tip is still saved
                // and counted as showing, so the cycle moves on as normal.
                if ( !isFinishing()) {
                    quickActionRecord.show(btnRecord);
                }
                ret = 0;
            }
        }

        return ret;
    }

    /**
     * Same contract as showRecordTip for the play tip, anchored to the Play button.
     */
    private int showPlayTip() {

        int ret = 1;
        IEDatabaseHandler db = new IEDatabaseHandler(this);
        IETip playTip = db.getIETip("play");
        if ( playTip.hasTipShown() ) {
            db.close();
            ret = 1;
        } else {
            if ( !need2ShowPlayTip ) {
                db.close();
                ret = 2;
            } else {
                playTip.Shown += 2;// so will be considered as shown in current execution and not need to show again after closed
                playTip.updateTipShown(this);
                db.close();
                isShowingTip = true;
                tipShownTime = new Date();
                if ( !isFinishing()) {
                    quickActionPlay.show(btnPlay);
                }
                ret = 0;
            }
        }

        return ret;
    }

    /**
     * Same contract for the swipe tip, anchored to the pager; any page scroll clears
     * need2ShowSwipeTip.
     */
    private int showSwipeTip() {

        int ret = 1;
        IEDatabaseHandler db = new IEDatabaseHandler(this);
        IETip swipeTip = db.getIETip("swipe");
        if ( swipeTip.hasTipShown() ) {
            db.close();
            ret = 1;
        } else {
            if ( !need2ShowSwipeTip ) {
                db.close();
                ret = 2;
            } else {
                swipeTip.Shown += 2; // so will be considered as shown in current execution and not need to show again after closed
                swipeTip.updateTipShown(this);
                db.close();
                tipShownTime = new Date();
                isShowingTip = true;
                if ( !isFinishing()) {
                    quickActionSwipe.show(mPager);
                }
                ret = 0;
            }
        }

        return ret;
    }
    /**
     * Unlike the other two tips, built with two items, one for each swipe direction.
     */
    QuickAction quickActionSwipe;
    /**
     * Which tip the cycle is on: 1 record, 2 play, 3 swipe, 4 done; gotIT and showTooltip both
     * move it forward.
     */
    int tipShowing = 1;
    /**
     * True while a tip popup is up; showTooltip then only waits for it to time out instead of
     * showing another.
     */
    boolean isShowingTip = false;

    /**
     * Each flag starts true and is cleared by the first use of its control, so a tip for something
     * the user already did is skipped.
     */
    boolean need2ShowRecordTip = true;
    boolean need2ShowPlayTip = true;
    boolean need2ShowSwipeTip = true;

    /**
     * Action ids given to the tip items; QuickAction hands them back to gotIT to tell which tip
     * was tapped.
     */
    private int ID_RECORD_TIP = 1;
    private int ID_PLAY_TIP = 2;
    private int ID_SWIPE_LEFT_TIP = 3;
    private int ID_SWIPE_RIGHT_TIP = 4;

    /**
     * Stores the tapped tip as seen with Shown set to 1 and moves the cycle on; both swipe ids
     * update the same swipe record.
     */
    private void gotIT( int tipId ) {
        IEDatabaseHandler db = new IEDatabaseHandler(this);
        if ( tipId == ID_RECORD_TIP ) {
            IETip tip = db.getIETip("record");
            tip.Shown = 1;
            tip.updateTipShown(this);
        }
        if ( tipId == ID_PLAY_TIP ) {
            IETip tip = db.getIETip("play");
            tip.Shown = 1;
            tip.updateTipShown(this);
        }
        if ( tipId == ID_SWIPE_LEFT_TIP ) {
            IETip tip = db.getIETip("swipe");
            tip.Shown = 1;
            tip.updateTipShown(this);
        }
        if ( tipId == ID_SWIPE_RIGHT_TIP ) {
            IETip tip = db.getIETip("swipe");
            tip.Shown = 1;
            tip.updateTipShown(this);
        }
        db.close();

        // Advancing here lets the next showTooltip run move straight to the next tip.
        ++tipShowing;
        isShowingTip = false;
    }

    /**
     * Tip state machine on tipHandler: when no tip is up, it tries the tip at tipShowing, and the
     * if chain lets a skipped tip fall through to the next one in the same run.
     */
    private Runnable showTooltip = new Runnable() {
        public void run() {

            try {
                if (!isShowingTip) {

                    if (tipShowing == 1) {
                        int res = showRecordTip();
                        if (res == 1) {
                            ++tipShowing;
                        }
                        // 2 means the tip is no longer needed, so it is stored as seen through
                        // gotIT, which also advances tipShowing to the next tip.
                        if (res == 2) {
                            gotIT(ID_RECORD_TIP);
                        }
                    }
                    if (tipShowing == 2) {
                        int res = showPlayTip();
                        if (res == 1) {
                            ++tipShowing;
                        }
                        if (res == 2) {
                            gotIT(ID_PLAY_TIP);
                        }
                    }
                    if (tipShowing == 3) {
                        int res = showSwipeTip();
                        if (res == 1) {
                            ++tipShowing;
                        }
                        // Two gotIT calls would push tipShowing from 3 to 5, which the != 4 check
                        // would treat as unfinished, so it is pinned to 4.
                        if (res == 2) {
                            gotIT(ID_SWIPE_LEFT_TIP);
                            gotIT(ID_SWIPE_RIGHT_TIP);
                            tipShowing = 4;
                        }
                    }
                    // Until all tips are done, the check repeats every 15 seconds.
                    if (tipShowing != 4) {
                        tipHandler.postDelayed(showTooltip, 15000);
                    }
                } else {
                    // With a tip up: after more than 10 seconds it is dismissed and the cycle
                    // advances without gotIT, so the stored Shown keeps the value the show step
                    // gave it.
                    int secsshown = (int) (new Date().getTime() - tipShownTime.getTime()) / 1000;
                    if (secsshown > 10) {
                        if (tipShowing == 1) {
                            quickActionRecord.dismiss();
                        } else {
                            if (tipShowing == 2) {
                                quickActionPlay.dismiss();
                            } else {
                                if (tipShowing == 3) {
                                    quickActionSwipe.dismiss();
                                }
                            }
                        }
                        ++tipShowing;
                        isShowingTip = false;
                    }
                    // For example, a tip shown at one run is found 15 seconds later, past 10, and
                    // dismissed; the next try then comes 12 seconds after that.
                    tipHandler.postDelayed(showTooltip, 12000);
                }
            } catch (Exception e) {

            }

        }
    };
    
    /**
     * Null until onCreate; onResume checks it before posting the tip cycle.
     */
    private Handler tipHandler;

    @Override
    protected void onResume() {

        super.onResume();

        // The tip cycle restarts 10 seconds after each resume, since onPause removed any pending
        // run.
        if ((tipShowing < 4) && (tipHandler != null)) {
            tipHandler.postDelayed(showTooltip, 10000);
        }

		if ( !mNoAds) {
			if ( adMob != null ) {
				adMob.resume();
			}
		}

    }

    /**
     * Called when an ad sends the user out of the app: it stores the click time that onCreate
     * checks against gBetweenClicks, and turns ads off for this screen.
     */
    private void clearAds() {
		GlobalVars.gLastTimeClickOnAd = System.currentTimeMillis();
		mNoAds = true;
		// A pending interstitial load would turn ads back on.
		if (adHandler != null) adHandler.removeCallbacks(runnable);
		if ( adMob != null ) {
			try {
				adMob.destroy();
				adMob.setVisibility(View.GONE);
			} catch (Exception e) {
			}
		}
    }
    

    /**
     * Found in playModelAnswer when the sample dialog is first built; the web client hides it once
     * a page finishes.
     */
    ProgressBar sampleProgressBar;

    WebView sampleWebView;
    private ProgressBar uploadStatusBar;
    private TextView uploadStatusText;
    private Button uploadCloseButton;
    
    /**
     * Keeps link navigation inside the sample WebView and replaces a failed page with a built-in
     * HTML error message.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true after loading the URL here keeps every link in this WebView instead
            // of handing it to another app.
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
        @Override
        @TargetApi(Build.VERSION_CODES.M)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only an error of the page itself, not of an image or script in it, replaces it.
            if ( request.isForMainFrame()) {
                String errorMsg = "<html><body><b>Aw, Snap. Error connecting to IE Home server</b><br>";
                errorMsg = errorMsg + "It wasn't me. It would be because: <br>";
                errorMsg = errorMsg + "<ul><li>You were not connected to the internet</>";
                errorMsg = errorMsg + "<li>Our server was offline (to be updated - be sure that we are working hard to get it back online soon)</li>";
                errorMsg = errorMsg + "<li>Of something else!!!</li>";
                errorMsg = errorMsg + "</body></html>";
                view.loadData(errorMsg, "text/html", null);
            }
        }
        /**
         * The int-based overload is the one older WebView versions call; it replaces the page on
         * any error it receives.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            String errorMsg = "<html><body><b>Aw, Snap. Error connecting to IE Home server</b><br>";
            errorMsg = errorMsg + "It wasn't me. It would be because: <br>";
            errorMsg = errorMsg + "<ul><li>You were not connected to the internet</>";
            errorMsg = errorMsg + "<li>Our server was offline (to be updated - be sure that we are working hard to get it back online soon)</li>";
            errorMsg = errorMsg + "<li>Of something else!!!</li>";
            errorMsg = errorMsg + "</body></html>";
            view.loadData(errorMsg, "text/html", null);
        }
    }
    
    /**
     * Passes progress straight to the default handler; page progress is not shown.
     */
    private class MyWebChromeViewClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }
    }

    


    
    /**
     * Does nothing while recording. An already-uploaded question only gets its buttons refreshed;
     * a recorded one starts the upload in a progress dialog; with no recording, a reminder to
     * record is shown.
     */
    private void showUploadDialog() {
        if ( !isRecording ) {
	        IEQuestion q = questions.get(currentPage);
	        
	        if ( q.hasUploaded() ) {
	            updateButtonsState();
	        } else {
	            if ( q.hasRecordedFile()) {
	                if ( uploadDialog == null ) {
	                    uploadDialog = new Dialog(this);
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
                    // Each upload starts with the close button hidden and the status cleared, so
                    // the dialog cannot be dismissed until the upload reports success or failure.
                    uploadCloseButton.setVisibility(View.GONE);
                    uploadStatusText.setText("");
	                uploadStatusBar.setProgress(0);
	                uploadDialog.show();
	                doUploadAnswer(q);
	            } else {
	                if ( recordRemindDialog == null) {
	                    recordRemindDialog = new Dialog(this);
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
        }
    }

    /**
     * Upload gate chain: with no user name, registration comes first; then the terms of use; then
     * the upload. The registration and terms dialogs call this method again on success to move to
     * the next step.
     */
    private void btnUploadHandler() {

        if ( GlobalVars.gUserName.trim().length() == 0 ) {
           showUserRegDialog();
        } else {
            if ( !GlobalVars.gHasShownTOU ) {
               showTOU();
            } else {
                showUploadDialog();
            }
        }

	}

	/**
	 * The name field and OK handler are bound only once, when the dialog is first built; later
	 * calls just show it again.
	 */
	private void showUserRegDialog() {
		if ( userRegDialog == null ) {
			userRegDialog = new Dialog(this);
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
			final EditText txtUserName = (EditText)userRegDialog.findViewById(R.id.editTextUserRegistrationName);
			final TextView txtStatus = (TextView)userRegDialog.findViewById(R.id.textViewUserRegistrationStatus);
			txtUserName.requestFocus();
	        dialogOK.setOnClickListener(new OnClickListener() {
	            @Override
	            public void onClick(View v) {
					// On a valid name the dialog closes and the upload chain is entered again,
					// which now moves on to the terms or the upload.
					if (createUserName(txtUserName.getText().toString().trim())) {
						userRegDialog.dismiss();
						btnUploadHandler();
					} else {
						txtStatus.setTextColor(Color.RED);
						txtStatus.setText("Please enter a valid name");
					}
	        	}
	        });
	        // Asks for the soft keyboard to be shown with the dialog, so the name can be typed at
	        // once.
	        userRegDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}
		userRegDialog.show();
	}


	
    /**
     * Accepts a trimmed name of letters, digits and spaces whose length lies strictly between the
     * global minimum and maximum, then stores a user and sets the global identity only if the
     * database insert succeeds.
     */
    private boolean createUserName(String fullName) {
    	boolean ret = false;
    	
    	if ( !fullName.isEmpty() ) {
            String displayName = fullName.trim();
            // The + in the pattern also rejects an empty string, and any other character, such as
            // a hyphen, makes the name invalid.
            if (displayName.matches("[A-Za-z0-9 ]+")) {
                if ( (displayName.length() < GlobalVars.MAX_NAME_LENGTH) && (displayName.length() > GlobalVars.MIN_NAME_LENGTH) ) {
                    long Tag = System.currentTimeMillis( );
                    // The user name is the display name plus an underscore and the current
                    // millisecond time; for example, abc 1 with tag 12345 gives abc 1_12345.
                    String userName = displayName + "_" + String.valueOf(Tag);
                    IEDatabaseHandler db = new IEDatabaseHandler(this);
                    if ( !db.createUser(displayName, String.valueOf(Tag), userName) ) {
                        db.close();
                    } else {
                        db.close();
                        GlobalVars.gUserTag = String.valueOf(Tag);
                        GlobalVars.gUserName = userName;
                        GlobalVars.gUserDisplayName = displayName;
                        ret = true;
                    }
                }
            }
    	} 
		return ret;
	}

    /**
     * Posts the recording as a multipart request with the user name, question id, part number and
     * app id, and reports progress and the result in the upload dialog.
     */
    private void doUploadAnswer( IEQuestion question ) {

        RequestParams params = new RequestParams();
        File myFile = new File(question.getWaveFilePath());
        // Files over 10,000,000 bytes are refused locally; the status is shown and the close
        // button appears, so the dialog can be dismissed.
        if ( myFile.length() > 10000000 ) { // just a limit
            if ( uploadDialog != null ) {
                uploadStatusText.setText("Aw, SNAP! File too big to upload");
                uploadCloseButton.setVisibility(View.VISIBLE);
            }
        } else {
            try {
                // The file part is added first; if reading it throws, the request is still sent
                // without it.
                params.put("answer", myFile);
            } catch(IOException e1) {

            }

            AsyncHttpClient client = new AsyncHttpClient();
            params.put("username", GlobalVars.gUserName);
            params.put("questionid", String.valueOf(question.ID));
            params.put("partNo", PartNo);
            params.put("a", GlobalVars.gAppID);
            client.post(GlobalVars.gUploadAnswerURL, params,  new JsonHttpResponseHandler() {
                @Override
                public void onProgress(long bytesWritten, long totalSize) {
                    if ( uploadStatusBar != null ) {
                        // Percent of bytes written so far, for example 250000 of 1000000 gives 25;
                        // it is held to 0 through 100 before it drives the bar.
                        long percentage = bytesWritten * 100 / totalSize;
                        if ( percentage > 100 ) {
                            percentage = 100;
                        }
                        if ( percentage < 0 ) {
                            percentage = 0;
                        }
                        uploadStatusBar.setProgress((int) percentage);
                        String status = "Uploading...(" + String.valueOf(bytesWritten) + "/" + String.valueOf(totalSize) + ")";
                        uploadStatusText.setText(status);
                    }
                }


                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    int Status = -1;
                    String err = "Aw, SNAP! Error uploading file.";
                    try {
                        Status = response.getInt("Status");
                        err = response.getString("StatusText");
                    } catch (JSONException e) {
                    }
                    if ( Status < 0 ) {
                    	// Statuses -2 and -4 set the global that lets the user open other users'
                    	// answers without uploading.
                    	if ( (Status == -2) || ( Status == -4)) {
                    		GlobalVars.gCanViewWithoutUpload = true;
                    	}
                        if ( uploadCloseButton != null ) {
                            uploadCloseButton.setVisibility(View.VISIBLE);
                            uploadStatusText.setText(err);
                        }
                    } else {
                        // Success dismisses the dialog, marks the question uploaded and turns the
                        // share button to Shared through updateButtonsState.
                        if ( uploadDialog != null ) {
                            uploadStatusText.setText("Uploaded Successfully");
                            uploadDialog.dismiss();
                            question.uploadFinished();
                            updateButtonsState();
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    if ( uploadCloseButton != null ) {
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
    }

    /**
     * A two-button reminder: Later just closes it, while Now closes it and enters the upload
     * chain.
     */
    private void showUploadRemindDialog( boolean hasRecorded ) {
        if ( uploadRemindDialog == null ) {
            uploadRemindDialog = new Dialog(this);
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
                    uploadRemindDialog.dismiss();
                    btnUploadHandler();
                }
            });
        }
        uploadRemindDialog.show();
    }

    /**
     * Other users' answers open only after this question is uploaded or after the server has
     * granted viewing without upload; otherwise the upload reminder is shown.
     */
    private void btnUsersAnswersHandler() {
        IEQuestion q = questions.get(currentPage);
        if ( q.hasUploaded() || GlobalVars.gCanViewWithoutUpload ) {
            // jump to compare
            showReviewsForQuestion( q );
        } else {
            showUploadRemindDialog( q.hasRecordedFile() );
        }
    }

    /**
     * QuestionReviewActivity gets the part number and question id, which together identify the
     * question to show.
     */
    private void showReviewsForQuestion( IEQuestion q ) {
        // open the other users' answers for this question
        Intent intent = new Intent(this,QuestionReviewActivity.class);
        intent.putExtra("PartNo", PartNo);
        intent.putExtra("QuestionID", q.ID);
        startActivity(intent);

    }

    /**
     * Colours the share and user-answers buttons: green when uploaded, yellow when there is a
     * recording, grey when there is none; user answers turns green whenever viewing without upload
     * is allowed.
     */
    private void updateButtonsState() {
        IEQuestion q = questions.get(currentPage);
        if ( q.hasUploaded() ) {
            btnUpload.setText("Shared");
            btnUpload.setTextColor(Color.parseColor(GlobalVars.gGREEN_COLOR));
            btnUsersAnswers.setTextColor(Color.parseColor(GlobalVars.gGREEN_COLOR));
        } else {
            btnUpload.setText("Share");
            if ( q.hasRecordedFile()) {
                btnUpload.setTextColor(Color.parseColor(GlobalVars.gYELLOW_COLOR));
                if ( GlobalVars.gCanViewWithoutUpload ) {
                    btnUsersAnswers.setTextColor(Color.parseColor(GlobalVars.gGREEN_COLOR));
                } else {
                    btnUsersAnswers.setTextColor(Color.parseColor(GlobalVars.gYELLOW_COLOR));
                }
            } else {
                btnUpload.setTextColor(Color.parseColor(GlobalVars.gGRAY_COLOR));
                if ( GlobalVars.gCanViewWithoutUpload ) {
                    btnUsersAnswers.setTextColor(Color.parseColor(GlobalVars.gGREEN_COLOR));
                } else {
                    btnUsersAnswers.setTextColor(Color.parseColor(GlobalVars.gGRAY_COLOR));
                }
            }
        }

    }

    /**
     * Built once; OK records the agreement and enters the upload chain again, which now skips the
     * terms and opens the upload dialog.
     */
    private void showTOU() {
        if ( TOUDialog == null ) {
            TOUDialog = new Dialog(this);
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

    /**
     * Sets the in-memory flag so this session skips the terms, and stores the agreement in the
     * database.
     */
    private void TOUAgreed() {
        GlobalVars.gHasShownTOU = true;
        IEDatabaseHandler db = new IEDatabaseHandler(this);
        db.TOUAgreed();
        db.close();
    }

    /**
     * Asks the server how many answers exist for the current question; the reply carries the
     * question id, so a late reply can be matched against the page then on screen.
     */
    private void getNumOnlineAnswers() {
        IEQuestion q = questions.get(currentPage);
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("username", GlobalVars.gUserName);
        params.put("questionid", q.ID);
        params.put("a", GlobalVars.gAppID);
        // Any failure or malformed reply reaches showNumAnswers with qid -1, which hides the count
        // rather than leaving an old number.
        client.post(GlobalVars.gGetNumAnswersURL, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                int NumAnswers = 0;
                int qid = -1;
                try {
                    qid = response.getInt("qid");
                    NumAnswers = response.getInt("NumAnswers");
                    showNumAnswers(qid, NumAnswers);
                } catch (JSONException e) {
                    showNumAnswers(-1, 0);
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                showNumAnswers(-1, 0);

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String s, Throwable throwable) {
                showNumAnswers(-1, 0);
            }
        });
    }

    /**
     * -1 hides the count; otherwise the number is shown only if the reply is for the question now
     * on screen, and a reply for a page already swiped away is ignored.
     */
    private void showNumAnswers( int qid, int num ) {
        if ( qid == -1 ) {
            if ( txtNumFeedback != null) {
                txtNumFeedback.setText("");
                txtNumFeedback.setVisibility(View.INVISIBLE);
            }
        } else {
            IEQuestion q = questions.get(currentPage);
            if ( q.ID == qid ) {
                if ( txtNumFeedback != null) {
                    txtNumFeedback.setText(String.valueOf(num));
                    txtNumFeedback.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Only sets flags, never clears them; an empty list splits into one empty id that matches
     * nothing, so a failed request changes no question.
     */
    private void updateNumSamples( String qids ) {
        // mark the questions listed by the server as having a sample answer
        String[] ids = qids.split(",");
        for (IEQuestion q : questions) {
            for (String qid : ids) {
                // Ids are trimmed before comparing, so a list such as 12, 15 marks questions 12
                // and 15.
                if ( String.valueOf(q.ID).equalsIgnoreCase(qid.trim())) {
                    q.HasSampleAnswer = true;
                    break;
                }
            }
        }

        // The Answer button is updated here directly, since the reply arrives after the first
        // updateGUI call.
        IEQuestion q = questions.get(currentPage);
        if (q.HasSampleAnswer) {
            btnAnswer.setEnabled(true);
            btnAnswer.setTextColor(Color.parseColor(GlobalVars.gGREEN_COLOR));
        } else {
            btnAnswer.setEnabled(false);
            btnAnswer.setTextColor(Color.parseColor(GlobalVars.gDISABLETEXT_COLOR));
        }
    }

    /**
     * Asks once per screen for the ids of questions in this part that have sample answers;
     * failures behave like an empty list.
     */
    private void getQuestionsWithSampleAnswers() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("username", GlobalVars.gUserName);
        params.put("partno", PartNo);
        params.put("a", GlobalVars.gAppID);

        client.post(GlobalVars.gGetQuestionsWithSamplesURL, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                String qids = "";
                try {
                    qids = response.getString("QuestionList");
                    updateNumSamples(qids);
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

    /**
     * Set in onCreate and null-checked at every use, so a layout without this view still works.
     */
    TextView txtNumFeedback;
}
