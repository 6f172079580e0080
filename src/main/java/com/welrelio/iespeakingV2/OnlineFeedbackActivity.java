/*
 * Shows feedback pages from a server in a WebView and switches between a question page and a test
 * page with two buttons. The mode and the two viewed counts come from the launching intent the
 * first time and from saved state after the activity is recreated; onSaveInstanceState writes them
 * back under the same keys. onResume loads the page for the current mode and onPause swaps in a
 * blank page. The button handlers change the mode, recolour the buttons and load the matching
 * page. The web client keeps link navigation inside the view, drives a progress bar and replaces a
 * failed page with a built-in error page, and the screen is locked to the orientation it starts
 * in.
 */
package com.welrelio.iespeakingV2;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import com.welrelio.iespeaking2.GlobalVars;
import com.welrelio.iespeaking2.R;

public class OnlineFeedbackActivity extends Activity {
    /**
     * onResume loads the test page only when this is 1, while updateButtonsState highlights the
     * tests button for any value other than 0. The button handlers set it only to 0 or 1.
     */
    int DisplayTest = 0; // 0: question feedback else test feedback
    WebView myWebView = null;
    ProgressBar loadingBar = null;
    Button questionsButton = null;
    Button testsButton = null;
    /**
     * These are sent as the viewed parameter of the question and test page requests. Bundle.getInt
     * returns 0 for a missing key, so they default to 0.
     */
    int NumQViewed, NumTViewed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online_feedback);
        // Locking right after setContentView keeps this screen in the orientation it started in,
        // so turning the device does not rotate it.
        lockOrientation();

        // The volume keys adjust media volume while this screen is showing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        // Saved state wins over the intent, so a recreated activity keeps the mode the user last
        // picked rather than the one it was launched with.
        if (savedInstanceState != null) {
            NumQViewed = savedInstanceState.getInt("NumQViewed");
            NumTViewed = savedInstanceState.getInt("NumTViewed");
            DisplayTest = savedInstanceState.getInt("Display");
        } else {
            // With no extras, the fields keep their defaults: question mode and counts of 0.
            if(getIntent().getExtras() != null) {
                DisplayTest = getIntent().getExtras().getInt("Display");
                NumQViewed = getIntent().getExtras().getInt("NumQViewed");
                NumTViewed = getIntent().getExtras().getInt("NumTViewed");
            }
        }
        questionsButton = (Button)findViewById(R.id.buttonOnlineFeedbackQuestions);
        testsButton = (Button)findViewById(R.id.buttonOnlineFeedBackTests);

        questionsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                questionsButtonClicked();
            }
        });

        testsButton.setOnClickListener(new  View.OnClickListener() {
            public void onClick(View v) {
                testsButtonClicked();
            }
        });

        loadingBar = (ProgressBar)findViewById(R.id.progressBarOnlineFeedback);
        loadingBar.setMax(100);

        myWebView =  (WebView) findViewById(R.id.webViewOnlineFeedback);
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.setWebViewClient(new MyWebViewClient());
        myWebView.setWebChromeClient(new MyWebChromeViewClient());

        //Update buttons state
        updateButtonsState();

        // The buttons are coloured before any page loads, so the highlighted button matches the
        // mode onResume will load.
        initActionBar();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Load from beginning
        String req = GlobalVars.gFeedbackURL + "Feedback101?username=" + GlobalVars.gUserName + "&viewed=" + String.valueOf(NumQViewed)
                + "&a=" + GlobalVars.gAppID  + "&dbv=" + GlobalVars.gDBVersion;
        // Example: with mode 1 and NumTViewed 3, the request is the feedback base, then
        // TestFeedback101?username=, the user name, &viewed=3, &a=, the app id, &dbv= and the
        // database version. Values are joined as they are, with no URL encoding.
        if(DisplayTest == 1){
            req = GlobalVars.gFeedbackURL +  "TestFeedback101?username=" + GlobalVars.gUserName + "&viewed=" + String.valueOf(NumTViewed)
                    + "&a=" + GlobalVars.gAppID  + "&dbv=" + GlobalVars.gDBVersion;
        }

        myWebView.loadUrl(req);
    }
    /**
     * This pairs with onResume: the blank page stays until the activity returns, and then the
     * current mode's page is loaded again from the start.
     */
    @Override
    protected void onPause(){
        // Unload the page while paused
        myWebView.loadUrl("about:blank");
        super.onPause();
    }
    /**
     * Switches to question mode and loads its page at once, with the same request onResume builds
     * for mode 0.
     */
    private void questionsButtonClicked(){
        DisplayTest = 0;
        updateButtonsState();
        //Show feedback
        String req = GlobalVars.gFeedbackURL + "Feedback101?username=" + GlobalVars.gUserName + "&viewed=" + String.valueOf(NumQViewed)
                + "&a=" + GlobalVars.gAppID  + "&dbv=" + GlobalVars.gDBVersion;
        myWebView.loadUrl(req);
    }
    /**
     * Switches to test mode and loads its page at once, with the same request onResume builds for
     * mode 1.
     */
    private void testsButtonClicked(){
        DisplayTest = 1;
        updateButtonsState();
        //Show feedback
        String req = GlobalVars.gFeedbackURL +  "TestFeedback101?username=" + GlobalVars.gUserName + "&viewed=" + String.valueOf(NumTViewed)
                + "&a=" + GlobalVars.gAppID  + "&dbv=" + GlobalVars.gDBVersion;
        myWebView.loadUrl(req);
    }

    /**
     * Highlights the button of the current mode and greys the other; both colours are strings from
     * GlobalVars parsed by Color.parseColor.
     */
    private void updateButtonsState(){
        if (DisplayTest == 0)   {
            questionsButton.setBackgroundColor(Color.parseColor(GlobalVars.gGREEN_COLOR2));
            testsButton.setBackgroundColor(Color.parseColor(GlobalVars.gGRAY_COLOR));
        } else {
            testsButton.setBackgroundColor(Color.parseColor(GlobalVars.gGREEN_COLOR2));
            questionsButton.setBackgroundColor(Color.parseColor(GlobalVars.gGRAY_COLOR));
        }
    }
    /**
     * The bar's maximum is set to 100 in onCreate, which matches the 0 to 100 progress that the
     * chrome client reports.
     */
    public void setValue(int newValue){
        loadingBar.setProgress(newValue);
    }
    // Keeps all navigation inside this WebView
    private class MyWebViewClient extends WebViewClient {
        /**
         * Loading every link in this same view and returning true keeps navigation inside the
         * activity.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        //Fired when the whole page has loaded
        @Override
        public void onPageFinished(WebView view, String url) {
            // When a page ends, the bar is hidden and set to full; onPageStarted shows it again
            // and resets it to 0 for the next load.
            loadingBar.setVisibility(View.GONE);
            setValue(100);
            super.onPageFinished(view, url);

        }
        //fired when we start loading a page
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            loadingBar.setVisibility(View.VISIBLE);
            setValue(0);
            super.onPageStarted(view, url, favicon);
        }
        /**
         * From Android M on, errors come through this overload; the overload below handles older
         * devices.
         */
        @TargetApi(android.os.Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view,
                                        WebResourceRequest req, WebResourceError rerr) {
            // Only a failure of the page itself, not of an image or script in it, replaces it.
            if(req.isForMainFrame()) {
                String errorMsg;
                errorMsg = "<html><body><b>Aw, Snap. Error connecting to IE Home server</b><br>";
                errorMsg += "It wasn't me. It would be because: <br>";
                errorMsg += "<ul><li>You were not connected to the internet</>";
                errorMsg += "<li>Our server was offline (to be updated - be sure that we are working hard to get it back online soon)</li>";
                errorMsg += "<li>Of something else!!!</li>";
                errorMsg += "</body></html>";

                // The error page replaces the failed page in the same view, and the page-start and
                // page-finish callbacks move the bar for it too.
                view.loadData(errorMsg, "text/html", null);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            // No frame check is made here: every error reported through this overload swaps in the
            // error page.
            String errorMsg;
            errorMsg = "<html><body><b>Aw, Snap. Error connecting to IE Home server</b><br>";
            errorMsg += "It wasn't me. It would be because: <br>";
            errorMsg += "<ul><li>You were not connected to the internet</>";
            errorMsg += "<li>Our server was offline (to be updated - be sure that we are working hard to get it back online soon)</li>";
            errorMsg += "<li>Of something else!!!</li>";
            errorMsg += "</body></html>";
            view.loadData(errorMsg, "text/html", null);
        }


    }

    private class MyWebChromeViewClient extends WebChromeClient{

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Forwards each progress value to the bar.
            setValue(newProgress);
            super.onProgressChanged(view, newProgress);
        }

    }

    //Lock the current orientation, including the reverse orientations on Gingerbread or later
    @SuppressLint("InlinedApi")
    private void lockOrientation() {
        // Maps the current orientation and the display rotation to a fixed requested orientation.
        // Before Gingerbread only the plain portrait and landscape locks are used, since the
        // reverse values are not available there. Any other orientation value matches no case, so
        // no lock is requested.
        int rotation;
        // if the current orientation is portrait:
        switch (getResources().getConfiguration().orientation){
            case Configuration.ORIENTATION_PORTRAIT:
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD){
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                } else{
                    rotation = getWindowManager().getDefaultDisplay().getRotation();
                    // In portrait, rotation 90 or 180 counts as upside down and locks reverse
                    // portrait; rotation 0 or 270 locks plain portrait.
                    if (rotation == Surface.ROTATION_90 ||
                            rotation == Surface.ROTATION_180){
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    }else{
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                }
                break;

            // if the current orientation is landscape:
            case Configuration.ORIENTATION_LANDSCAPE:
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
                {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                else{

                    rotation = getWindowManager().getDefaultDisplay().getRotation();
                    // In landscape, rotation 0 or 90 locks plain landscape; rotation 180 or 270
                    // locks reverse landscape.
                    if (rotation == Surface.ROTATION_0 ||
                            rotation == Surface.ROTATION_90){
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }else{
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    }

                }
                break;
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation finishes this activity. Other items go to the default handling, and its
        // result is returned.
        boolean toReturn = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                break;
            default:
                toReturn = super.onOptionsItemSelected(item);
                break;
        }
        return toReturn;
    }
    @SuppressLint("NewApi")
    private void initActionBar() {
        // The action bar exists only from Honeycomb on; any exception is swallowed, and the screen
        // then has no up button.
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        try{
            if (currentapiVersion >= android.os.Build.VERSION_CODES.HONEYCOMB){
                ActionBar bar = getActionBar();
                if (bar != null) {
                    bar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }catch(Exception ex){

        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // These keys match the ones onCreate reads, so a recreated activity gets back its mode and
        // both counts.
        outState.putInt("Display", DisplayTest);
        outState.putInt("NumQViewed", NumQViewed);
        outState.putInt("NumTViewed", NumTViewed);
        super.onSaveInstanceState(outState);
    }

}
