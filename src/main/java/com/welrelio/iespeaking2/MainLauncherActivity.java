/*
 * Runs the app's start screen. On creation it prepares recording folders in internal storage,
 * moves older recordings, checks or upgrades the bundled database, picks a recording sample rate
 * and loads purchase flags and user details into the shared GlobalVars fields. Buttons and menu
 * items open the practice, test, feedback, settings and store screens, and most of them re-read a
 * purchase flag from the database first. Each resume asks a server for feedback counts and a
 * banner message, then redraws the unread badge and the banner. Speech setup runs through a data
 * check result, onInit and an optional install-and-recheck dialog loop that prefers a UK voice,
 * then US, Canadian and generic English.
 */
package com.welrelio.iespeaking2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welrelio.iespeakingV2.IESettingsActivity;
import com.welrelio.iespeakingV2.OnlineFeedbackActivity;
import com.welrelio.iespeakingV2.Part1Activity;
import com.welrelio.iespeakingV2.Part2Activity;
import com.welrelio.iespeakingV2.TestListActivity;
import com.welrelio.iespeakingV2.TestReviewActivity;
import com.welrelio.modelv2.IEDatabaseHandler;
import com.welrelio.modelv2.IEQuestion;
import com.welrelio.modelv2.IEStat;
import com.welrelio.modelv2.IETest;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MainLauncherActivity extends Activity implements TextToSpeech.OnInitListener{
	private static final int ID_P1 = Menu.FIRST;
	private static final int ID_P2 = Menu.FIRST+1;
	private static final int ID_P3 = Menu.FIRST+2;

	/**
	 * Request code for the store screen; onActivityResult calls updateGUI when a result with this
	 * code arrives, so the Pro button reflects new purchases.
	 */
	private int IE_STORE = 7;
	/**
	 * Request code for the speech data check started in checkTtsAvailability; onActivityResult
	 * matches on it.
	 */
	private int MY_DATA_CHECK_CODE = 0;
	 
	/**
	 * Set to true by checkFirstRun when a background upgrade starts; onCreate then skips the
	 * purchase and review lookups and hides the Pro button while the database is being replaced.
	 */
	private boolean mDBIsUpdating = false;
	/**
	 * Raised at most once per onCreate when the launch count hits a milestone, and cleared by
	 * onResume before it shows the review prompt.
	 */
	private boolean showReview = false;
	/**
	 * Click mode of the Pro button: 0 makes a click do nothing (all three packs bought), 2 opens
	 * the in-app store.
	 */
	private int GetProButtonStatus = 0;
	
	/**
	 * Feedback counts the user has already seen, loaded from the database and set equal to the
	 * server totals by updateViewed.
	 */
	private int NumFeedbackQViewed = 0;
	private int NumFeedbackTViewed = 0;
	/**
	 * Server totals of question and test feedback; the badge shows totals minus viewed counts.
	 */
	private int NumFeedbackQ = 0;
	private int NumFeedbackT = 0; 	
	private TextView txtFeedback;
	
	Button btnPro;
	/**
	 * Banner text; starts as a greeting with the banner hidden and is replaced by the server's
	 * message in getNumFeedback.
	 */
	private String SystemMessage = "";
	/**
	 * Extra info and action code sent with the banner; a click opens an article only when the
	 * action is 1 and this URL is not blank.
	 */
	private String IEMessageURLWhenClick = "";
	private int IEMessageAction = 0;
	private TextView txtMessage;
	private TextView txtMessageClose;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_main_launcher);
		// Resets the shared ad click time at each start of this screen.
		GlobalVars.gLastTimeClickOnAd = 0;
		
		// Every folder path ends with a separator so file names can be appended directly, as
		// moveOldRecordedFiles does.
		GlobalVars.gDataFolder = getApplicationContext().getFilesDir().getPath() + File.separator;
		GlobalVars.gPracticeDataFolder = GlobalVars.gDataFolder + "practices" + File.separator;
		GlobalVars.gTestDataFolder = GlobalVars.gDataFolder + "tests" + File.separator;
		
		// The practice folder must exist before moveOldRecordedFiles runs, because the moved files
		// are renamed into it; mkdirs also creates missing parents.
		File dir = new File(GlobalVars.gPracticeDataFolder);
    	dir.mkdirs();
    	dir = new File(GlobalVars.gTestDataFolder);
    	dir.mkdirs();
    	moveOldRecordedFiles();
    	
    	// Any exception from the speech check is swallowed so start-up continues without speech.
    	try{
    		checkTtsAvailability();	
    	} catch (Exception e){}
		
    	Button btnDoATest = (Button)findViewById(R.id.buttonMainDoATest);    	
		Button btnReview = (Button)findViewById(R.id.buttonMainReview);
    	Button btnSettings = (Button)findViewById(R.id.buttonMainSettings);
    	
		Button btnP1 = (Button)findViewById(R.id.buttonMainP1);
		Button btnP2 = (Button)findViewById(R.id.buttonMainP2);    
		Button btnP3 = (Button)findViewById(R.id.buttonMainP3);
		
		txtMessage = (TextView)findViewById(R.id.textViewMainMessage);
		txtMessage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				txtIEMessageClickHandler();
			}});
		txtMessageClose = (TextView)findViewById(R.id.textViewMainMessageClose);
		txtMessageClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				txtMessageCloseHandler();
			}});
		
		// The banner text is set while the banner stays hidden; showNumFeedback only reveals it
		// when the server text differs from this text.
		SystemMessage = "G'day!";
		if (txtMessage!=null){
			txtMessage.setText(SystemMessage);
			txtMessage.setVisibility(View.GONE);
		}
		if (txtMessageClose!=null){
			txtMessageClose.setVisibility(View.GONE);
		}
		
		// The unread badge stays hidden until getNumFeedback reports at least one unseen item.
		txtFeedback = (TextView)findViewById(R.id.textViewMainNumFeedback);
		if (txtFeedback!=null){
			txtFeedback.setVisibility(View.GONE);
		}	
		
		btnP1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showP1();
			}});
		btnP2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showP2();
			}});
		btnP3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showP3();
			}});
		
		btnDoATest.setOnClickListener(mImageTakeATestListener);
		btnReview.setOnClickListener(mImageOldTestsListener);
		btnSettings.setOnClickListener(mImageSettingsListener);		
		btnP1.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_q1, 0, 0);
		btnP2.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_c2, 0, 0);
		btnP3.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_q3, 0, 0);
		btnDoATest.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_mic_green, 0, 0);
		btnReview.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_old_tests, 0, 0);
		btnSettings.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_settings, 0, 0);
		
		RelativeLayout layoutMain = (RelativeLayout) findViewById(R.id.RelativeLayoutMainLauncher);
		int orientation = getResources().getConfiguration().orientation;
	    // The background is picked from the orientation at the moment the screen is created.
	    if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
	    	layoutMain.setBackgroundResource(R.drawable.bg_horz);
	    }else {
	    	//orientation is portrait
	    	layoutMain.setBackgroundResource(R.drawable.main_bg);
	    }
	    
	    // Cleared before checkFirstRun, which raises it when it starts an upgrade task.
	    mDBIsUpdating = false;
        checkFirstRun(); 
        // A result of 0 means no rate could start a recorder; the user is warned and 8000 Hz is
        // stored anyway.
        GlobalVars.gSampleRate = getLowestSupportedSampleRate();
        if (GlobalVars.gSampleRate<=0){
        	Toast.makeText(this, "Warning: Device does NOT support recording.", Toast.LENGTH_LONG).show();
    		GlobalVars.gSampleRate = 8000;
        }
        
        //Check screen large or small
        {
        	// Widths of 320 dp or less count as small, e.g. 480 px at density 1.5 gives 320 dp and
        	// sets the flag; the flag is only ever set to true here.
        	int dpWidth = getScreenWidth();
            if (dpWidth<=320){
            	GlobalVars.gIsSmallScreen = true;
            }
        }
        
        // Flags are cleared first so they stay false when the database is being upgraded and is
        // not read below.
        GlobalVars.gNoAdForCueCards = false;
        GlobalVars.gNoAdForTests = false;
        GlobalVars.gNoAdForTopic1 = false;
        showReview = false;
                
        btnPro = (Button)findViewById(R.id.buttonMainLauncherPro);
        if (btnPro!=null){
        	btnPro.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				buttonGetProClickHandler();
    			}});
        }
        
        // The purchase and review data are read only when no upgrade task is replacing the
        // database.
        if (!mDBIsUpdating){
        	IEDatabaseHandler db = new IEDatabaseHandler(this);
            GlobalVars.gNoAdForCueCards = (db.hasCueCardsBought()==1);
            GlobalVars.gNoAdForTests   = (db.hasTestsBought()==1);
            GlobalVars.gNoAdForTopic1  = (db.hasTopic1sBought()==1);
            
        	try{
        		// The Pro button is hidden only when all three packs are bought; any missing pack
        		// keeps it visible with click mode 2. Exceptions here are ignored so start-up
        		// continues.
        		if (GlobalVars.gNoAdForCueCards && GlobalVars.gNoAdForTests && GlobalVars.gNoAdForTopic1){
    				btnPro.setVisibility(View.GONE);
    				GetProButtonStatus = 0;
    			} else {
    				btnPro.setVisibility(View.VISIBLE);
    				if (GlobalVars.gNoAdForCueCards || GlobalVars.gNoAdForTests || GlobalVars.gNoAdForTopic1)
    				{
        				btnPro.setText("Unlock Questions/Tests");
    	            	GetProButtonStatus = 2;
    	            }
    				else
    				{
        				btnPro.setText("Unlock Questions/Tests");
    	            	GetProButtonStatus = 2;
    				}
    			}        		
        	} catch(Exception e) {}
            
            //Check if show review or not
			if (db.hasAppReviewed()) {
				db.close();
			} else {
				int numruns = db.getNumTimesAppHasRun() + 1;
				if (numruns<100000) db.updateNumTimesAppHasRun(numruns);
				db.close();
				if ((numruns == 10) || (numruns == 30) || (numruns == 90) || (numruns == 120)) {
					showReview = true;
				}
			}
        } else
        { //Database is being updated. Don't consult
        	if (btnPro!=null){
        		btnPro.setVisibility(View.GONE);
        	}
        }
        
    	// User name, terms-of-use flag and database version are read on every start, whether or
    	// not an upgrade was started.
    	IEDatabaseHandler dbInfo = new IEDatabaseHandler(this);
    	GlobalVars.gUserName = dbInfo.getUserName();
        GlobalVars.gHasShownTOU = dbInfo.hasTOUShown();
        GlobalVars.gDBVersion = dbInfo.getDBStringVersion(); 
        dbInfo.close();
	}
	
	/**
	 * Banner clicks are ignored unless the server sent action 1 with a non-blank URL, which is
	 * passed to the article screen.
	 */
	private void txtIEMessageClickHandler(){
		if ((IEMessageAction==1) && (IEMessageURLWhenClick.trim().length()>0)){
			Intent intent = new Intent(this,IEArticleActivity.class);
			intent.putExtra("URL",IEMessageURLWhenClick);
			startActivity(intent);
		}
	}
	
	private View.OnClickListener mImageSettingsListener = new View.OnClickListener() {
		public void onClick(View v) {
			showSettings(); 
		}
	};
	
	private View.OnClickListener mImageOldTestsListener = new View.OnClickListener() {
		public void onClick(View v) {
			showOnlineFeedback();
		}
	};
	
	private View.OnClickListener mImageTakeATestListener = new View.OnClickListener() {
		public void onClick(View v) {
			showTakeATest(); 
		}
	};
	
	/**
	 * Runs when the store screen returns. It refreshes the app ID and all three purchase flags,
	 * then either restyles the button with the unlock icon and mode 2 or hides it with mode 0; it
	 * does not make a hidden button visible again.
	 */
	private void updateGUI(){
		IEDatabaseHandler db = new IEDatabaseHandler(this);
		GlobalVars.updateAppID();
    	GlobalVars.gNoAdForCueCards = (db.hasCueCardsBought()==1);
        GlobalVars.gNoAdForTests   = (db.hasTestsBought()==1);	        
        GlobalVars.gNoAdForTopic1  = (db.hasTopic1sBought()==1);
        if (!(GlobalVars.gNoAdForCueCards && GlobalVars.gNoAdForTests && GlobalVars.gNoAdForTopic1))
        {
			btnPro.setText("Unlock Questions/Tests");
			btnPro.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_unlock, 0, 0, 0);
			GetProButtonStatus = 2;
		} else {
			btnPro.setVisibility(View.GONE);
			GetProButtonStatus = 0;
		}
	}
	
    /**
     * Mode 0 ignores the click; mode 2 opens the store with PartNo 0 through
     * startActivityForResult, so onActivityResult can refresh the button when the store closes.
     */
    private void buttonGetProClickHandler()
	{
		if (GetProButtonStatus==0) return;
		if (GetProButtonStatus==1)
		{
			Uri uri = Uri.parse("market://details?id=com.welrelio.iespeaking");  
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);  
			try {  
				startActivity(goToMarket); 
			} catch (ActivityNotFoundException ex) {}
		}
		else
		{
			Intent intent = new Intent(this,IEStoreActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("PartNo", 0);
			intent.putExtras(bundle);
			startActivityForResult(intent, IE_STORE);
		}
	}
    
	/**
	 * The review prompt is shown at most once per creation because the flag is cleared before the
	 * dialog opens; exceptions from the dialog are ignored. The feedback query runs on every
	 * resume so the badge and banner follow server changes.
	 */
	@Override
	protected void onResume(){	
	    super.onResume();
	    
	    if (showReview){
	    	showReview = false;
	    	try{
	    		showReviewDialog();	
	    	} catch (Exception e){}
	    }
	    
	    GlobalVars.updateAppID();
	    
	    getNumFeedback();
	}

	private void sendPresents(){
		IEDatabaseHandler db = new IEDatabaseHandler(this);
		db.enable5Topics1();
		db.enable3Part3Topics();
		db.enable2Tests();
		db.close();		    
	}
	
	/**
	 * Shows the rating prompt in a custom layout. Cancel only dismisses, so the launch counter
	 * keeps running and a later milestone shows the prompt again; OK dismisses and calls
	 * gotoReview.
	 */
	private void showReviewDialog(){
		String message = "A minute of your time would make this app much better. Give us a 5 star rating now?";
		
		final Dialog dialog = new Dialog(MainLauncherActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.review_dialog);
		
		dialog.setTitle("Did you know?");

		Button btnOK = (Button)dialog.findViewById(R.id.button_review_dialog_OK);
		Button btnCancel = (Button)dialog.findViewById(R.id.button_review_dialog_cancel);
		TextView txtPrompt = (TextView)dialog.findViewById(R.id.textView_review_dialog);
		txtPrompt.setText(message);
		
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}					  
		});
		
		btnOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				gotoReview();
			}					  
		});
		
		dialog.show();
	}
	
	/**
	 * The review is recorded as done before the store is opened, so the prompt stops for good even
	 * when no app can handle the store link and the exception is swallowed.
	 */
	private void gotoReview(){
		IEDatabaseHandler db = new IEDatabaseHandler(this);
		db.markAppReviewDone();
		db.close();
		
		Uri uri = Uri.parse("market://details?id=com.welrelio.iespeaking2");  
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);  
		try {  
			startActivity(goToMarket); 
		} catch (ActivityNotFoundException ex) {}		  
	}
	
	/**
	 * Files in the data root that end with the recording extension are renamed into the practice
	 * folder. list() returns null when the folder cannot be read, which leaves nothing to move,
	 * and a failed rename is not retried.
	 */
	private void moveOldRecordedFiles(){
		File dataFolder = new File(GlobalVars.gDataFolder);
		String [] flist = dataFolder.list();
		if (flist!=null){
			for(String f : flist){
				if (f.endsWith(GlobalVars.gRecordFileExtension)){
					new File(GlobalVars.gDataFolder + f).renameTo(new File(GlobalVars.gPracticeDataFolder + f));
				}
			}
		}
	}
	
	/**
	 * Converts the pixel width to dp by dividing by density and truncating, e.g. 1080 px at
	 * density 3.0 gives 360.
	 */
	private int getScreenWidth(){
		WindowManager windowManager = getWindowManager();
    	DisplayMetrics outMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(outMetrics);
		float density  = outMetrics.density;
		float dpWidth  = outMetrics.widthPixels / density;
		return (int)dpWidth;
	}
	
	/**
	 * When the shared engine field is already set, a new engine is built with this screen as
	 * listener, so onInit follows. Otherwise the engine's data check screen is started and its
	 * result arrives in onActivityResult, or a warning is shown when no app offers that check.
	 */
	protected void checkTtsAvailability()
	{
       if (GlobalVars.gTTS!=null)
       {
    	   GlobalVars.gTTS = new TextToSpeech(this, this);
       }
       else
       {
    	   if (!isIntentAvailable(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA)){
          		Toast.makeText(this, "WARNING: The App may NOT run properly because Text To Speech Engine is not available. Please install one and restart the app.", Toast.LENGTH_LONG).show();
           }else {
        	   Intent checkTTSIntent = new Intent();
        	   checkTTSIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
               startActivityForResult(checkTTSIntent, MY_DATA_CHECK_CODE);
           }
       }
	}
	
	/**
	 * True when at least one activity can handle the action with the default category, which lets
	 * callers avoid ActivityNotFoundException.
	 */
	private boolean isIntentAvailable(String action) {
		PackageManager packageManager = getPackageManager();
		Intent intent = new Intent(action);
		List<ResolveInfo> list =
				packageManager.queryIntentActivities(intent,
					PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	/**
	 * Tries 8000, 11025, 16000, 22050 and 44100 Hz in that order and returns the first rate whose
	 * mono 16-bit recorder initialises, or 0 if none does. A negative buffer size is an error code
	 * and skips the rate; smaller sizes are raised to 4096 bytes. E.g. if 8000 fails and 11025
	 * initialises, 11025 is returned. Each trial recorder is released, and any exception skips
	 * that rate.
	 */
	private int getLowestSupportedSampleRate(){
		int [] samplingRates = {8000, 11025, 16000, 22050, 44100};
		int ret = 0;
		for (int k=0;k<samplingRates.length;k++){
			try{
			int minInternalBufferSize = AudioRecord.getMinBufferSize(
				samplingRates[k], AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
			if (minInternalBufferSize < 0) continue;
			if (minInternalBufferSize < 4096) {
				minInternalBufferSize = 4096;
			}
			AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, samplingRates[k], AudioFormat.CHANNEL_IN_MONO,
			            AudioFormat.ENCODING_PCM_16BIT, minInternalBufferSize);
			if (recorder.getState() == AudioRecord.STATE_INITIALIZED){
				ret = samplingRates[k];
			}
			recorder.release();
			} catch (Exception e){}
			if (ret>0){ return ret; }
		}
		return ret;
	}
	
	/**
	 * An existing database with a version below 31 is upgraded by FirstRunLoader in the
	 * background. A missing database is copied here, on the calling thread, and its version
	 * stored; a copy failure shows the exit dialog.
	 */
	private void checkFirstRun(){
        boolean hasError = false;		
		IEDatabaseHandler db = new IEDatabaseHandler(this);
		if (db.checkDataBaseExist()){
			
			if (db.getDBVersion()<31){
				db.close();
				mDBIsUpdating = true;
				new FirstRunLoader(this).execute(0);
			}
		} else {
	    	//Copy database to DB folder
	    	try{
	        	db.copyDataBase();
	        	db.updateDBVersion();
	    	} catch (Exception e){
	    		hasError = true;
	    	}
	    	db.close();
	    	if (hasError){
	    		showErrorDBDialog();
	    	}
		}			
	}
	
	/**
	 * The only button finishes this screen, since the app cannot work without its database.
	 */
	private void showErrorDBDialog(){
		AlertDialog.Builder  alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("IE Speaking");
		alertDialog.setMessage("ERROR: Cannot prepare data for IE Speaking due to Insufficent Internal Storage Available. Please delete unnecessary files (or uninstall un-used apps) and re-run IE Speaking");
		alertDialog.setPositiveButton("Exit IE Speaking", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});	    	
		alertDialog.show();
	}
	
	/**
	 * Refreshes the part 1 purchase flag before Part1Activity reads it; PartNo 1 selects part 1
	 * questions.
	 */
	private void showP1(){	
		IEDatabaseHandler db = new IEDatabaseHandler(this);
        GlobalVars.gNoAdForTopic1  = (db.hasTopic1sBought()==1);        
		db.close();
		
		Intent intent = new Intent(this,Part1Activity.class);
		intent.putExtra("PartNo", 1);
		startActivity(intent);
	}
	
	/**
	 * Refreshes the app ID and the cue card purchase flag before opening the part 2 screen.
	 */
	private void showP2(){
		GlobalVars.updateAppID();
				
		IEDatabaseHandler db = new IEDatabaseHandler(this);
        GlobalVars.gNoAdForCueCards = (db.hasCueCardsBought()==1);
		db.close();
		
		Intent intent = new Intent(this,Part2Activity.class);
		startActivity(intent);
	}
	
	/**
	 * Part 3 reuses Part1Activity with PartNo 3; the flag refreshed here is the cue card flag.
	 */
	private void showP3(){
		GlobalVars.updateAppID();
		
		IEDatabaseHandler db = new IEDatabaseHandler(this);
        GlobalVars.gNoAdForCueCards = (db.hasCueCardsBought()==1);
		db.close();
		
		Intent intent = new Intent(this,Part1Activity.class);
		intent.putExtra("PartNo", 3);
		startActivity(intent);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_launcher, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case R.id.menu_main_part1:
			showP1();
			break;
		case R.id.menu_main_part2:
			showP2();
			break;
		case R.id.menu_main_part3:
			showP3();
			break;
		case R.id.menu_main_take_a_test:
			showTakeATest();
			break;
		case R.id.menu_main_review:
			showOnlineFeedback();
			break;		
		case R.id.menu_main_settings:
			showSettings();
			break;
		case R.id.menu_main_done_tests:
			showDoneTests();
			break;
		case R.id.menu_main_newsession:
			newSession();
			break;
		case R.id.menu_main_exit:
			finish();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	/**
	 * Only Yes deletes the practice and test recording folders and resets the session in the
	 * database; No just closes the dialog.
	 */
	private void newSession(){
		AlertDialog.Builder  alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("New Session");
		alertDialog.setMessage("All recorded files of your last session will be DELETED. Proceed?");
		alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
		    	//Delete recorded files
		    	GlobalVars.deleteDirectory(new File(GlobalVars.gPracticeDataFolder));
		    	GlobalVars.deleteDirectory(new File(GlobalVars.gTestDataFolder));
		    	
		    	IEDatabaseHandler db = new IEDatabaseHandler(MainLauncherActivity.this);
		    	db.newSession();
		    	db.close();
				dialog.dismiss();
			}
		});
		alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertDialog.show();		
	}
	
	private void showTakeATest(){
		Intent intent = new Intent(this,TestListActivity.class);
		startActivity(intent);
	}
	
	/**
	 * The extras carry the viewed counts from before updateViewed runs, so the feedback screen can
	 * tell which items are new; swapping these steps would send the new totals instead.
	 */
	private void showOnlineFeedback(){
		Intent intent = new Intent(this, OnlineFeedbackActivity.class);
		intent.putExtra("Display", 0);
		intent.putExtra("NumQViewed", NumFeedbackQViewed);
		intent.putExtra("NumTViewed", NumFeedbackTViewed);
		updateViewed();
		startActivity(intent);
	}
	
	/**
	 * Passes totals and viewed counts without marking anything as viewed, so the badge is
	 * unchanged.
	 */
	private void showDoneTests(){
		Intent intent = new Intent(this, TestReviewActivity.class);
		intent.putExtra("NumQ", NumFeedbackQ);
		intent.putExtra("NumT", NumFeedbackT);
		intent.putExtra("NumQViewed", NumFeedbackQViewed);
		intent.putExtra("NumTViewed", NumFeedbackTViewed);
		startActivity(intent);
	}
	
	/**
	 * Marks every current feedback item as viewed in memory and in the database, so the next badge
	 * total is 0 until the server reports more.
	 */
	private void updateViewed(){
		NumFeedbackQViewed = NumFeedbackQ;
        NumFeedbackTViewed = NumFeedbackT;
        IEDatabaseHandler db = new IEDatabaseHandler(this);
        db.updateNumQHasViewed(NumFeedbackQViewed);
        db.updateNumTHasViewed(NumFeedbackTViewed);
        db.close();
	}

	private void showSettings(){
		Intent intent = new Intent(this, IESettingsActivity.class);		
		startActivity(intent);
	}
	
	/**
	 * A passing speech data check builds the engine; a failing one opens the data installer, or
	 * warns and returns when no installer exists. Any result from the store request code refreshes
	 * the Pro button, whatever its result code.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if (requestCode == MY_DATA_CHECK_CODE) 
	    {
			if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS)
		    {
				GlobalVars.gTTS = new TextToSpeech(this, this);
		    } 
		    else 
		    {
		        if (!isIntentAvailable(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA)){
		        	Toast.makeText(this, "WARNING: The App may NOT run properly because Text To Speech Engine is not available. Please install one and restart the app!", Toast.LENGTH_LONG).show();
		    		return;
		        }
		        
		        Intent installTTSIntent = new Intent();
		        installTTSIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
		        startActivity(installTTSIntent);		         
		    }
	    }
		if (requestCode == IE_STORE)
		{
			updateGUI();			
		}		
	}

	@Override
	public void onInit(int initStatus) 
	{
		if (initStatus == TextToSpeech.SUCCESS) 
		{
		    int avail;
			avail = GlobalVars.gTTS.isLanguageAvailable(Locale.US);
		    if (avail == TextToSpeech.LANG_COUNTRY_AVAILABLE || avail == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE || avail == TextToSpeech.LANG_AVAILABLE)
		    {  
		    		GlobalVars.gIsUSVoiceAvailable = true;
		    }
		    
		    avail = GlobalVars.gTTS.isLanguageAvailable(Locale.UK);
		    if (avail == TextToSpeech.LANG_COUNTRY_AVAILABLE || avail == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE || avail == TextToSpeech.LANG_AVAILABLE)
		    {  
		    		GlobalVars.gIsUKVoiceAvailable = true;
		    }

		    avail = GlobalVars.gTTS.isLanguageAvailable(Locale.CANADA);
		    if (avail == TextToSpeech.LANG_COUNTRY_AVAILABLE || avail == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE || avail == TextToSpeech.LANG_AVAILABLE)
		    {
		    		GlobalVars.gIsCANVoiceAvailable = true;
		    }
		    
		    avail = GlobalVars.gTTS.isLanguageAvailable(Locale.ENGLISH);
		    if (avail == TextToSpeech.LANG_COUNTRY_AVAILABLE || avail == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE || avail == TextToSpeech.LANG_AVAILABLE)
		    {
		    		GlobalVars.gIsEnglishVoiceAvailable = true;
		    }
		    
		    if (GlobalVars.gIsUKVoiceAvailable) 
		    {
		    	GlobalVars.gTTS.setLanguage(Locale.UK);
		    } 
		    else 
		    {
			    if (GlobalVars.gIsUSVoiceAvailable) {
			    	GlobalVars.gTTS.setLanguage(Locale.US);
			    } else if (GlobalVars.gIsCANVoiceAvailable)
			    {
			    	GlobalVars.gTTS.setLanguage(Locale.CANADA);
			    }
			    else if (GlobalVars.gIsEnglishVoiceAvailable)
			    {
			    	GlobalVars.gTTS.setLanguage(Locale.ENGLISH);
			    }
		    }
		    
		    GlobalVars.gIsTTSOK = true;		    
		    
		    if (!GlobalVars.gIsUKVoiceAvailable && !GlobalVars.gIsUSVoiceAvailable && !GlobalVars.gIsCANVoiceAvailable && !GlobalVars.gIsEnglishVoiceAvailable)
		    {
		    	GlobalVars.gIsTTSOK = false;
			    showConfirmDialog();
		    }
		}
		else if (initStatus == TextToSpeech.ERROR)
		{
			Toast.makeText(this, "WARNING: Text To Speech failed. IE Speaking will continue without Speech", Toast.LENGTH_LONG).show();
		} 
	}	

	/**
	 * Yes starts the installer; No leaves gIsTTSOK false and continues without speech.
	 */
	private void showConfirmDialog(){
		AlertDialog.Builder  alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("IE Speaking");
		alertDialog.setMessage("English Language Voice Data, which IE Speaking requires to work properly, is not available on this device. Would you like to install it now?");
		alertDialog.setPositiveButton("Yes, install it", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				installTTSLanguage();
			}
		});
		alertDialog.setNegativeButton("No, continue without Speech", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertDialog.show();
	}
	
	/**
	 * The wait dialog is shown right after the installer starts, so it is waiting when the user
	 * returns to this screen.
	 */
	private void installTTSLanguage(){
		Intent installIntent = new Intent();  
		installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);  
		startActivity(installIntent);
		showWaitTTSDialog();
	}
	
	private void showWaitTTSDialog(){
		AlertDialog.Builder  alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("IE Speaking");
		alertDialog.setMessage("When you have finished installing an English Voice Data, click the button below to continue.");
		alertDialog.setPositiveButton("I'm done installing English Voice", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				recheckTTS();
			}
		});
		alertDialog.show();
	}
	
	private void showContinueDialog(){
		AlertDialog.Builder  alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("IE Speaking");
		alertDialog.setMessage("WARNING: English Voice Data is being installed! Continue without Speech or wait for it to finish?");
		alertDialog.setPositiveButton("Yes, continue", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertDialog.setNegativeButton("I'll wait", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				showWaitTTSDialog();
			}
		});
		alertDialog.show();
	}
	
	
	/**
	 * Repeats the onInit language checks on the existing shared engine, which must already be set.
	 * If all four voices are still missing, gIsTTSOK is false and the continue dialog can lead
	 * back to the wait dialog, forming a loop until a voice appears or the user continues.
	 */
	private void recheckTTS(){
		int avail;
		avail = GlobalVars.gTTS.isLanguageAvailable(Locale.US);
	    if (avail == TextToSpeech.LANG_COUNTRY_AVAILABLE || avail == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE || avail == TextToSpeech.LANG_AVAILABLE)
	    {  
	    		GlobalVars.gIsUSVoiceAvailable = true;
	    }
	    
	    avail = GlobalVars.gTTS.isLanguageAvailable(Locale.UK);
	    if (avail == TextToSpeech.LANG_COUNTRY_AVAILABLE || avail == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE || avail == TextToSpeech.LANG_AVAILABLE)
	    {  
	    		GlobalVars.gIsUKVoiceAvailable = true;
	    }

	    avail = GlobalVars.gTTS.isLanguageAvailable(Locale.CANADA);
	    if (avail == TextToSpeech.LANG_COUNTRY_AVAILABLE || avail == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE || avail == TextToSpeech.LANG_AVAILABLE)
	    {
	    		GlobalVars.gIsCANVoiceAvailable = true;
	    }
	    
	    avail = GlobalVars.gTTS.isLanguageAvailable(Locale.ENGLISH);
	    if (avail == TextToSpeech.LANG_COUNTRY_AVAILABLE || avail == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE || avail == TextToSpeech.LANG_AVAILABLE)
	    {
	    		GlobalVars.gIsEnglishVoiceAvailable = true;
	    }
	    
	    if (GlobalVars.gIsUKVoiceAvailable) 
	    { 
	    	GlobalVars.gTTS.setLanguage(Locale.UK);
	    } 
	    else 
	    {
		    if (GlobalVars.gIsUSVoiceAvailable) {
		    	GlobalVars.gTTS.setLanguage(Locale.US);
		    } else if (GlobalVars.gIsCANVoiceAvailable) {
		    	GlobalVars.gTTS.setLanguage(Locale.CANADA);
		    } else if (GlobalVars.gIsEnglishVoiceAvailable) {
		    	GlobalVars.gTTS.setLanguage(Locale.ENGLISH);
		    }
	    }
	    
	    GlobalVars.gIsTTSOK = true;
	    
	    if (!GlobalVars.gIsUKVoiceAvailable && !GlobalVars.gIsUSVoiceAvailable && !GlobalVars.gIsCANVoiceAvailable && !GlobalVars.gIsEnglishVoiceAvailable)
	    {
	    	showContinueDialog();
	    	GlobalVars.gIsTTSOK = false;
	    }		
	}	
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		if (GlobalVars.gTTS != null) {
			GlobalVars.gTTS.stop();
			GlobalVars.gTTS.shutdown();
		}
	}
	
	@Override  
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Badge count is unseen questions plus unseen tests, e.g. 5 of which 3 viewed and 2 of which 2
	 * viewed gives 2, shown; 0 or less hides the badge.
	 */
	private void showNumFeedback(){
		int Total = (NumFeedbackQ - NumFeedbackQViewed) + (NumFeedbackT - NumFeedbackTViewed);
		if (Total>0){
			if (txtFeedback!=null) {
				txtFeedback.setText(String.valueOf(Total));
				txtFeedback.setVisibility(View.VISIBLE);
			}
		} else {
			if (txtFeedback!=null){
				txtFeedback.setText(String.valueOf(Total));
				txtFeedback.setVisibility(View.GONE);
			}			
		}
		
		if ((SystemMessage.trim().length()>0)&&(txtMessage!=null)){
			
			String currentMessage = txtMessage.getText().toString();
			// The banner is only rewritten and shown when the server text, as shown, differs from
			// the current text, ignoring case. Repeated resumes therefore do not reopen a banner
			// the user closed.
			if (currentMessage.compareToIgnoreCase(Html.fromHtml(SystemMessage).toString())!=0){
				txtMessage.setText(Html.fromHtml(SystemMessage));
				txtMessage.setVisibility(View.VISIBLE);
				if (txtMessageClose!=null) txtMessageClose.setVisibility(View.VISIBLE);
			}			
		}
	}
	
	/**
	 * Viewed counts come from the database first, so the badge compares server totals with stored
	 * progress. The post sends the user name and app ID. On success, five fields are read in
	 * order; a missing field stops at that field, keeps the values already set and skips the
	 * redraw. A failed request is ignored, so the badge keeps its previous state.
	 */
	private void getNumFeedback(){
		
		IEDatabaseHandler dbFeedback = new IEDatabaseHandler(this);
		NumFeedbackQViewed = dbFeedback.getNumFeedbackQViewed();
		NumFeedbackTViewed = dbFeedback.getNumFeedbackTViewed();
		dbFeedback.close();		
		
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("username", GlobalVars.gUserName);
		params.put("a", GlobalVars.gAppID);
		client.post(GlobalVars.gGetNumFeedbackURL, params ,new JsonHttpResponseHandler() {
		    @Override
		    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		        try{
		        	NumFeedbackQ = response.getInt("NumFeedbackQ");
					NumFeedbackT = response.getInt("NumFeedbackT");
					SystemMessage = response.getString("IEMessage");
					IEMessageURLWhenClick = response.getString("ExtraInfo");
					IEMessageAction = response.getInt("Action");					
					showNumFeedback();
		        } catch (JSONException e){}
		    }
		 
		    @Override
		    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {}
		});		
	}
	
	/**
	 * Upgrade task: onPreExecute shows a progress dialog, doInBackground saves user progress,
	 * replaces the database and restores the progress, and onPostExecute dismisses the dialog and
	 * shows the exit dialog if the copy failed.
	 */
	private class FirstRunLoader extends AsyncTask<Integer, Integer, Integer>{
		private ProgressDialog dlg;
		private Context context;
		private boolean DBError = false;
		
		public FirstRunLoader(Context c){
			context = c;
		}
		
		@Override
		protected void onPostExecute(Integer result){
			super.onPostExecute(result);
			if( dlg!=null ) dlg.dismiss();
			if (DBError)
			{
				showErrorDBDialog();				
			}				
		}
		
		@Override
		protected void onProgressUpdate(Integer...values){
			super.onProgressUpdate(values);
			if (values[0]==0) dlg.setMessage("Updating Database...");
			if (values[0]==1) dlg.setMessage("Preparing new Database...");
			if (values[0]==2) dlg.setMessage("Copying new database...");
			if (values[0]==3) dlg.setMessage("Finishing...");					
		}
		
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			dlg = ProgressDialog.show(context, "", "Updating Application...");
		}
		
		@Override
		protected Integer doInBackground(Integer...params){
			publishProgress(0);
			
			//Save data
			// Questions of every completed test are collected up front, because the copy step
			// replaces the tables they are read from.
			ArrayList<IEQuestion> doneTestQuestions = new ArrayList<IEQuestion>();
	        
			IEDatabaseHandler db = new IEDatabaseHandler(context);	        				
			ArrayList<IETest> doneTests = db.getListOfDoneTests();
			for(IETest t : doneTests){
				doneTestQuestions.addAll(db.getQuestionsOfTest(t.TestID));
			}	
			// Enabled topics, cue cards and tests, stats, done question IDs and shown tips are all
			// read before the copy, since the copy replaces the tables holding them.
			ArrayList<Integer> EnabledP1Topics = db.getListOfPart1TopicsEnabled();
			ArrayList<Integer> EnabledP3Topics = db.getListOfPart3TopicsEnabled();
			ArrayList<Integer> EnabledCueCards = db.getListOfCueCardsEnabled();
			ArrayList<String>  EnabledTests = db.getListOfTestsEnabled();
			ArrayList<IEStat> stats = db.getAllStats();
			ArrayList<Integer> DoneQuestions1IDs = db.getDoneQuestion1IDs();
			ArrayList<Integer> DoneQuestions3IDs = db.getDoneQuestions3IDs();
			ArrayList<Integer> DoneCueCardsIDs = db.getListOfDoneCueCardIDs();
			ArrayList<String> TipsShown = db.getIETipsShown();
	        db.close();
			
	        IEDatabaseHandler dbCopy = new IEDatabaseHandler(context);
			//CopyDB
	        try{
	        	dbCopy.copyDataBase();	
	        	dbCopy.updateDBVersion();
	        }catch (Exception e){
	        	DBError = true;	        	
	        }
	        dbCopy.close();
	        
	        if (DBError){
	        	publishProgress(3);
		        return null;
			}		        
			
	        publishProgress(1);
	        
	        //Restore data
	        IEDatabaseHandler dbSave = new IEDatabaseHandler(context);
	        // Writes the saved progress into the new database; an exception stops the remaining
	        // restores without any message, and progress still ends at 3.
	        try{
	        	dbSave.updateCueCardsDoneDB(DoneCueCardsIDs);
		        dbSave.updateQuestion1DoneDB(DoneQuestions1IDs);
		        dbSave.updateQuestion3DoneDB(DoneQuestions3IDs);
		        dbSave.updateTipShownDB(TipsShown);
		        dbSave.updateTestQuestionsDoneDB(doneTestQuestions);
		        dbSave.updateTestDoneDB(doneTests);
		        dbSave.saveStats(stats);
		        db.updateTestEnabledDB(EnabledTests);        
		        db.updateP1TopicsEnabledDB(EnabledP1Topics);
		        db.updateP3TopicsEnabledDB(EnabledP3Topics);
		        db.updateCueCardsEnabledDB(EnabledCueCards);
	        } catch(Exception e) {}	        
	        dbSave.close();
	        
	        publishProgress(3);	        
			return null;
		}
	}
	
	/**
	 * Hides the banner and its close button but keeps the text, so showNumFeedback leaves the
	 * banner closed when the server repeats the same message.
	 */
	private void txtMessageCloseHandler(){
		txtMessage.setVisibility(View.GONE);
		txtMessageClose.setVisibility(View.GONE);
	}
}
