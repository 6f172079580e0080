/*
 * Shows the online review page for one question in a WebView, and may show a full-screen
 * interstitial ad when the user leaves. The part and question IDs come from the launching intent
 * or from saved state, and they build the review URL. That URL is loaded on create and again on
 * every resume, while onPause blanks the page. The WebView and Chrome clients drive a progress bar
 * through setValue and put an inline error page in place of a failed load. An ad load is scheduled
 * from onCreate, shown from onPause, and its pending callback is cancelled in onDestroy.
 */
package com.welrelio.iespeakingV2;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.welrelio.iespeaking2.GlobalVars;
import com.welrelio.iespeaking2.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class QuestionReviewActivity extends Activity {
	
	
	InterstitialAd mInterstitialAd = null;
	/**
	 * True when a purchase flag removes ads or the user clicked an ad within the last
	 * gBetweenClicks milliseconds; it gates scheduling, showing and cleanup alike.
	 */
	boolean mNoAds = false;
	int PartNo = 1;
	int QuestionID = 0;
	
	WebView myWebView = null;
	ProgressBar loadingBar = null;
	
	private Handler adHandler;	
	/**
	 * Runs on the main thread after the delay set in onCreate; a failed ad request is ignored, so
	 * the screen works without an ad.
	 */
	private Runnable runnable = new Runnable() {
		public void run() {
			try {
	    		AdRequest adRequest = new AdRequest.Builder().build();
	    		mInterstitialAd.loadAd(adRequest);
			} catch (Exception e) {  				
			}
		}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_question_review);
		
		// Locking before the page loads keeps a rotation from recreating the activity and
		// restarting the load.
		lockOrientation();
		// Restored values take priority over the intent, so a recreated activity reopens the same
		// question; the defaults of part 1 and question 0 apply only to the intent.
		if (savedInstanceState != null) {
			PartNo = savedInstanceState.getInt("PartNo");
			QuestionID = savedInstanceState.getInt("QuestionID");
		} else {
			PartNo = this.getIntent().getExtras().getInt("PartNo",1);
			QuestionID = this.getIntent().getExtras().getInt("QuestionID",0);
		}
		
		// Set up: views
		loadingBar = (ProgressBar)findViewById(R.id.progressBarQuestionReview);
		// Progress from the Chrome client arrives as 0 to 100, which matches this maximum.
		loadingBar.setMax(100);
		
		myWebView = (WebView) findViewById(R.id.webViewQuestionReview);
		myWebView.setWebViewClient(new MyWebViewClient());
		myWebView.setWebChromeClient(new MyWebChromeViewClient());
		myWebView.getSettings().setJavaScriptEnabled(true);
		

		
		// For example, question 42 of part 2 gives
		// ...?username=<user>&questionid=42&PartNo=2&a=<app id>.
		String questionReviewURL = GlobalVars.gQuestionReviewURL + "?username=" + GlobalVars.gUserName 
				+ "&questionid="+ String.valueOf(QuestionID)
				+ "&PartNo="+String.valueOf(PartNo) + "&a="+GlobalVars.gAppID;
		
		myWebView.loadUrl(questionReviewURL);
		

		initActionBar();

		// Ads
		mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(GlobalVars.myAdInterstitialID);
		mInterstitialAd.setAdListener(new AdListener() {
			public void onAdLeftApplication() {
				GlobalVars.gLastTimeClickOnAd = System.currentTimeMillis();
			}
		});
        // Any one of the three purchase flags is enough to turn ads off here.
        mNoAds = GlobalVars.gNoAdForCueCards || GlobalVars.gNoAdForTests|| GlobalVars.gNoAdForTopic1;
        long elapsed = System.currentTimeMillis() - GlobalVars.gLastTimeClickOnAd;
        // A recent ad click also suppresses ads: with gBetweenClicks at 600000 and a click 5
        // minutes ago, elapsed is 300000 and no ad is scheduled.
        if (elapsed < GlobalVars.gBetweenClicks) mNoAds = true;
        if (!mNoAds) {
        	// The handler exists only in this branch, which is why onDestroy checks it for null.
        	adHandler = new Handler();
			adHandler.postDelayed(runnable, GlobalVars.MilliSecsBetweenAds4Samples);
        }
	}


	private void showAds() {
		if (!mNoAds) {
			if (mInterstitialAd.isLoaded()) {
				// Each shown ad raises the shared delay by 120000 ms, so a review screen created
				// later waits longer before loading its ad; 60000 becomes 180000 after one ad.
				GlobalVars.MilliSecsBetweenAds4Samples += 2*60*1000;
				mInterstitialAd.show();				
        	}
		}		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		String questionReviewURL = GlobalVars.gQuestionReviewURL + "?username=" + GlobalVars.gUserName 
				+ "&questionid="+ String.valueOf(QuestionID)
				+ "&PartNo="+String.valueOf(PartNo) + "&a="+GlobalVars.gAppID;
		// The page is reloaded on each resume because onPause replaced it with a blank page; as a
		// result, the first resume loads it a second time right after onCreate.
		myWebView.loadUrl(questionReviewURL);
	}
	
	/**
	 * Called from both web clients; it only moves the bar, and the page callbacks handle its
	 * visibility.
	 */
	public void setValue(int progress) {
		loadingBar.setProgress(progress);
	}
	
	@SuppressLint("InlinedApi")
	private void lockOrientation() {
		
		int rotation;
		
		// Lock to the current orientation, taking reverse rotations into account
	    switch (this.getResources().getConfiguration().orientation) {

	    	case Configuration.ORIENTATION_PORTRAIT:
			
				// Before Gingerbread the reverse orientations are not available, so only the plain
				// orientation is requested.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					return;
				}
	    	
				rotation = this.getWindowManager().getDefaultDisplay().getRotation();
				// In portrait, a rotation of 90 or 180 degrees maps to reverse portrait, and any
				// other rotation maps to normal portrait.
				if ((rotation == Surface.ROTATION_90) || (rotation == Surface.ROTATION_180)) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			    	return;
				}
	
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				
				return;
			
			case Configuration.ORIENTATION_LANDSCAPE:
	
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					return;
				}
				
				rotation = getWindowManager().getDefaultDisplay().getRotation();
	    		// In landscape, a rotation of 0 or 90 degrees keeps normal landscape, and 180 or
	    		// 270 requests reverse landscape.
	    		if ((rotation == Surface.ROTATION_0) || (rotation == Surface.ROTATION_90)) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			    	return;
	    		}
	    		
	    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				
				return;
				
			// Square or undefined orientations leave the requested orientation unchanged.
			default:
				return;
	    }
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The action-bar up arrow just closes this screen and returns to whatever started it.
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
		// The up arrow is enabled only on API 11 and later, and any error here is swallowed so the
		// screen still opens.
		try {
			if (sdkVer >= Build.VERSION_CODES.HONEYCOMB) {
				ActionBar ac = getActionBar();
				if (ac != null) ac.setDisplayHomeAsUpEnabled(true);
			} 
		} catch (Exception e) {			
		}
	}

	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// These keys must match the ones read back in onCreate.
		outState.putInt("PartNo", PartNo);
		outState.putInt("QuestionID", QuestionID);
		super.onSaveInstanceState(outState);
	}
	
	
	
	@Override
	protected void onPause() {
		// Blanking the page stops its loading and scripts while paused; onResume loads it again.
		myWebView.loadUrl("about:blank");
		// The ad is shown on the way out, and only if one finished loading before this point.
		showAds();
		super.onPause();
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels an ad request still waiting on the handler, so it does not run after the
		// activity is gone.
		try {
			if (!mNoAds) {
				if (adHandler != null) {
					adHandler.removeCallbacks(runnable);
				}
			}
		} catch (Exception e) {
			
		}
	}
	
	

	
	private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every link is followed inside this WebView instead of opening another app; returning
            // true tells WebView the load was handled here.
            view.loadUrl(url);
            return true;
        }
        
        @Override
        public void onPageFinished(WebView view, String url) {
        	// The bar is hidden when each page finishes and shown again when the next one starts,
        	// and that includes the error page.
        	loadingBar.setVisibility(View.GONE);
        	setValue(100);
            super.onPageFinished(view, url);
        }
        
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        	loadingBar.setVisibility(View.VISIBLE);
        	setValue(0);
            super.onPageStarted(view, url, favicon);
        }
        @TargetApi(Build.VERSION_CODES.M)
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

			// On the newer error callback, any error of the page itself, not of an image or
			// script in it, gets the custom page.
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
         * Unlike the newer callback, this one does no frame check and puts the same error text in
         * place of the page for every error it receives.
         */
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			String errorMsg = "<html><body><b>Aw, Snap. Error connecting to IE Home server</b><br>";
			errorMsg += "It wasn't me. It would be because: <br>";
			errorMsg += "<ul><li>You were not connected to the internet</>";
			errorMsg += "<li>Our server was offline (to be updated - be sure that we are working hard to get it back online soon)</li>";
			errorMsg += "<li>Of something else!!!</li>";
			errorMsg += "</body></html>";
			view.loadData(errorMsg, "text/html", null);
        }
    }


    
    private class MyWebChromeViewClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
        	// Passes WebView's 0 to 100 progress straight to the bar.
        	setValue(newProgress);
            super.onProgressChanged(view, newProgress);
       }    	
    }
	
	
}
