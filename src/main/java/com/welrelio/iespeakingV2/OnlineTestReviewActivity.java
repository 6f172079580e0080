/*
 * Shows a test's review page from the server in a WebView, with a progress bar fed by the page's
 * load progress and a local error page when the main page fails. The test code arrives as the
 * "TestID" intent extra and is kept across recreation through the saved state. onResume builds the
 * request URL from that code and global settings each time the screen comes back. Ads are
 * optional: onCreate may schedule a delayed ad load, and onPause blanks the page and shows the
 * interstitial only if that load has run.
 */
package com.welrelio.iespeakingV2;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.welrelio.iespeaking2.GlobalVars;
import com.welrelio.iespeaking2.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class OnlineTestReviewActivity extends Activity {

	/**
	 * Test code sent to the server as the testcode parameter; a restored instance takes it from
	 * its own saved state rather than from the intent.
	 */
	String TestID = "";
	WebView myWebView = null;
	ProgressBar loadingBar = null;

	//----- support Ad
	private Handler adHandler;
	InterstitialAd mInterstitialAd;
	/**
	 * Gates showAds: true while ads are turned off here or while the delayed load has not yet run.
	 */
	boolean mNoAds;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_online_test_review);
		
		// Fixes the screen to its current orientation, so turning the device does not recreate the
		// activity and reload the page during a review.
		lockOrientation(); 

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// A restored instance reads TestID from what onSaveInstanceState stored; a fresh start
		// reads the extra the launching intent carried.
		if (savedInstanceState != null) {
			TestID = savedInstanceState.getString("TestID");
		}
		else {
			Bundle extras = getIntent().getExtras();
			TestID = extras.getString("TestID");
		}

		// load webview
		loadingBar = (ProgressBar) findViewById(R.id.progressBarOnlineTestReview);
		loadingBar.setMax(100);
		
		myWebView = (WebView) findViewById(R.id.webViewOnlineTestReview);
		WebSettings webSettings = myWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// MyWebViewClient keeps navigation inside this view and handles page start, finish and
		// errors, while MyWebChromeViewClient feeds load progress to the bar.
		myWebView.setWebViewClient(new MyWebViewClient());
		myWebView.setWebChromeClient(new MyWebChromeViewClient());

		initActionBar();

		// ---- show ads
		mInterstitialAd = new InterstitialAd(this);
		mInterstitialAd.setAdUnitId(GlobalVars.myAdInterstitialID);
		mInterstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdLeftApplication() {
				// Records when the user left the app through an ad; onCreate compares this time
				// with gBetweenClicks to hold back ads for a while after a click.
				GlobalVars.gLastTimeClickOnAd = System.currentTimeMillis();			
			}
		});

		// Any one of the three global no-ad flags turns ads off for this screen.
		mNoAds = GlobalVars.gNoAdForCueCards || GlobalVars.gNoAdForTests || GlobalVars.gNoAdForTopic1;
		
		// ---- check if it is too soon to show more ads
		long timeDiff = System.currentTimeMillis() - GlobalVars.gLastTimeClickOnAd;
		// Example: if an ad was clicked 60000 ms ago and gBetweenClicks is 300000, timeDiff 60000
		// is below it and no ad is scheduled for this visit.
		if (timeDiff < GlobalVars.gBetweenClicks) mNoAds = true;

		// adHandler is created only on this path, so it stays null when ads are off.
		if (!mNoAds) {
			// ---- Prepare have Runnable ads initiated on a delayed manner ...
			adHandler = new Handler();
			requestNewAd();
		}
	}

	/**
	 * Runs once, after the delay posted by requestNewAd; clearing mNoAds only after loadAd has
	 * been called is what lets showAds go ahead. If building or loading the request throws, mNoAds
	 * stays true and no ad is shown.
	 */
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			try {
				AdRequest adRequest = new AdRequest.Builder().build();
				mInterstitialAd.loadAd(adRequest);
				mNoAds = false;
			}
			catch (Exception er) {
			}
		}
	};

	/**
	 * Holds ads back until the delayed load runs. Example: with a 60000 ms delay, leaving the
	 * screen after 30 s pauses with mNoAds still true, so no ad appears.
	 */
	private void requestNewAd() {
		mNoAds = true;
		adHandler.postDelayed(runnable, GlobalVars.MilliSecsBetweenAds4Samples);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilt on every resume, so the page reloads after each pause, which replaced it with
		// about:blank. Values are appended as they are, giving
		// base?username=U&testcode=T&a=A&dbv=V.
		StringBuffer url = new StringBuffer();
		url.append(GlobalVars.gListTestURL);
		url.append("?username=");
		url.append(GlobalVars.gUserName);
		url.append("&testcode=");
		url.append(TestID);
		url.append("&a=");
		url.append(GlobalVars.gAppID);
		url.append("&dbv=");
		url.append(GlobalVars.gDBVersion);
		
		myWebView.loadUrl(url.toString());
	}


	/**
	 * Shows the interstitial only when ads are allowed here and the load has completed; otherwise
	 * the call does nothing.
	 */
	private void showAds() {
		if (!mNoAds) {
			if (mInterstitialAd.isLoaded()) {
				// The delay is global, so the longer wait also applies to the next load in any
				// later instance: 60000 becomes 180000 after one ad.
				GlobalVars.MilliSecsBetweenAds4Samples = GlobalVars.MilliSecsBetweenAds4Samples + 120000; // increase 2 minutes each time the ad shows up
				mInterstitialAd.show();
			}
		}

	}

	// ----- Progress Bar
	public void setValue(int progress) {
		// Receives 0 to 100 from the chrome client, plus 0 at page start and 100 at page finish;
		// the bar's maximum is set to 100 in onCreate.
		this.loadingBar.setProgress(progress);
	}

	
	private class MyWebChromeViewClient extends WebChromeClient 
	{
		@Override
		public void onProgressChanged(WebView view, int newProgress)
		{
			setValue(newProgress);
			super.onProgressChanged(view, newProgress);
		}
	}

	private class MyWebViewClient extends WebViewClient 
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every link, including ones to other sites, opens in this same view; returning true
			// tells the WebView the load is already handled here.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			//hide loading image
			loadingBar.setVisibility(View.GONE);

			setValue(100);
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			//show loading image
			loadingBar.setVisibility(View.VISIBLE);

			setValue(0);
			super.onPageStarted(view, url, favicon);
		}

		/**
		 * Used from API 23 on. Any error of the page itself, not of an image or script in it,
		 * replaces the page with the local message.
		 */
		@TargetApi(Build.VERSION_CODES.M)
		@Override
		public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
			if(request.isForMainFrame()) {
				String summary = "<html><body><b>Aw, Snap. Error connecting to IE Home server</b><br>";
				summary += "It wasn't me. It would be because: <br>";
				summary += "<ul><li>You were not connected to the internet</>";
				summary += "<li>Our server was offline (to be updated - be sure that we are working hard to get it back online soon)</li>";
				summary += "<li>Of something else!!!</li>";
				summary += "</body></html>";
				webView.loadData(summary, "text/html", null);
			}
		}

		//API LEVELS < 23
		@SuppressWarnings("deprecation")
		@Override
		public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
			// On API 23 and later the newer overload above is overridden without calling super, so
			// this version is reached only on older systems, where it replaces the page for every
			// error it is given.
			String summary = "<html><body><b>Aw, Snap. Error connecting to IE Home server</b><br>";
			summary += "It wasn't me. It would be because: <br>";
			summary += "<ul><li>You were not connected to the internet</>";
			summary += "<li>Our server was offline (to be updated - be sure that we are working hard to get it back online soon)</li>";
			summary += "<li>Of something else!!!</li>";
			summary += "</body></html>";
			webView.loadData(summary, "text/html", null);
		}
	}

	@SuppressLint("InlinedApi")
	private void lockOrientation() {
		// Maps the current orientation and the display rotation to a fixed requested orientation.
		switch(getResources().getConfiguration().orientation) { 
		case Configuration.ORIENTATION_PORTRAIT: 
			// The reverse orientations need Gingerbread, so older versions can only request the
			// plain one.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
			else {
				int rotation = getWindowManager().getDefaultDisplay().getRotation();
				// In portrait, rotation 90 or 180 gets reverse portrait; 0 or 270 gets normal
				// portrait.
				if (rotation==Surface.ROTATION_90 || rotation==Surface.ROTATION_180) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				}
				else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			break; 
		case Configuration.ORIENTATION_LANDSCAPE: 
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); 
			else{
				int rotation = getWindowManager().getDefaultDisplay().getRotation();
				// In landscape, rotation 0 or 90 gets normal landscape; 180 or 270 gets reverse
				// landscape.
				if (rotation==Surface.ROTATION_0 || rotation==Surface.ROTATION_90) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
				else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			}
			break; 
		}
	}

	// handle the action bar home button
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;

		// The action bar's up arrow, turned on in initActionBar, closes this screen; any other
		// item goes to the default handling.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			ret = true;
			break;
		default:
			ret = super.onOptionsItemSelected(item);

		}
		return ret;
	}

	@SuppressLint("NewApi")
	private void initActionBar() {
		int sdk = Build.VERSION.SDK_INT;
		try {
			// The action bar exists only from Honeycomb on, getActionBar can return null when the
			// theme has none, and any exception is ignored, so the screen still opens without the
			// arrow.
			if (sdk >= Build.VERSION_CODES.HONEYCOMB) {
				ActionBar ac = getActionBar();
				if (ac != null) ac.setDisplayHomeAsUpEnabled(true);
			}
		}
		catch(Exception er) {} // no worries
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Keeps TestID so that a recreated instance asks the server for the same test.
		outState.putString("TestID", TestID);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onPause() {
		// Blanking first stops the page while the screen is hidden, and onResume loads it again;
		// the ad is then offered on every pause.
		myWebView.loadUrl("about:blank");
		showAds(); // show full screen ads ...
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// A callback is only queued when ads were allowed at start; mNoAds stays true until it
			// runs. Once the delayed load has started, removing the callback does nothing.
			if (adHandler != null) adHandler.removeCallbacks(runnable);
		}
		catch(Exception er) {}
	}
}
