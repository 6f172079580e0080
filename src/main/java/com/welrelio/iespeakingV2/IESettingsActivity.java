/*
 * Shows the settings screen and wires each button to an action: opening a store listing, writing
 * an email through an app chooser, or starting a new session after a confirmation. A new session
 * deletes the practice and test data folders and then resets session data in the database. Rating
 * the app opens the store and then records the review as done in the database, whether or not the
 * store opened. The screen also shows the app's version name and code, and turns on the action
 * bar's up button; choosing it closes the activity.
 */
package com.welrelio.iespeakingV2;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.welrelio.iespeaking2.GlobalVars;
import com.welrelio.iespeaking2.R;
import com.welrelio.modelv2.IEDatabaseHandler;

import java.io.File;

public class IESettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_iesettings);

        Button btnRateApp =  (Button) findViewById(R.id.buttonIESettingsRateApp);
        btnRateApp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               rateMyApp();
            }
        });

        Button btnFeedback =  (Button) findViewById(R.id.buttonIESettingsSendFeedback);
        btnFeedback.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendFeedback();
            }
        });

        Button btnTellFriends =  (Button) findViewById(R.id.buttonIESettingsTellFriends);
        btnTellFriends.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                tellFriends();
            }
        });

        // The three sharing buttons get the same text colour that DoATestAdapter gives right-hand
        // bubbles.
        btnTellFriends.setTextColor(Color.parseColor("#00688B"));
        btnFeedback.setTextColor(Color.parseColor("#00688B"));
        btnRateApp.setTextColor(Color.parseColor("#00688B"));

        Button btnNewSession =  (Button) findViewById(R.id.buttonIESettingsNewSession);
        btnNewSession.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                newSession();
            }
        });

        Button btnPro =  (Button) findViewById(R.id.buttonIESettingsGetProVersion);
        btnPro.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Go to PlayStore to Pro version
                goPro();
            }
        });
        TextView txtPrompt = (TextView)findViewById(R.id.textViewIESettingsUserPrompt);
        initActionBar();


        if(GlobalVars.gIsSmallScreen) {
            // TextView.setTextSize with a single argument takes scaled pixels, so the prompt is
            // size 10 sp on small screens.
            txtPrompt.setTextSize(10);
        }

        // display Version info

        String sVersion = GlobalVars.getApplicationVersionName(this);
        int  nCode = GlobalVars.getApplicationVersionCode(this);
        // For a version name N and a code C, the label reads "Version N (C)".
        String versionText = "Version " + sVersion + " (" + String.valueOf(nCode) +")";
        TextView txtVersion = (TextView) findViewById(R.id.textViewIESettingsVersion);
        txtVersion.setText(versionText);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation finishes this activity instead of starting a parent. Other items go to the
        // default handling, and its result is returned.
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
        // The action bar exists only from Honeycomb on, so older devices skip the up button. Any
        // exception here is swallowed, and the screen simply has no up button.
        int currentapiVersion = Build.VERSION.SDK_INT;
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

    private void goPro(){
        // Go to PlayStore
        Uri uri = Uri.parse("market://details?id=com.welrelio.iespeaking");
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            // If no app handles the market link, the tap does nothing.
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            // do nothing
        }
    }

    private void newSession(){

        // Delete all session data then mark as it's init time.
        android.app.AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        // Setting Dialog Title
        alertDialog.setTitle("New Session");
        alertDialog.setMessage("All recorded files of your last session will be DELETED. Proceed?");

        // Setting Positive "Yes" Button
        alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            // Runs only after Yes. The folders are deleted first and the database session is reset
            // after them.
            public void onClick(DialogInterface dialog, int which) {
                // delete all data folder of practices and tests
                File practiceFolder = new File(GlobalVars.gPracticeDataFolder);
                File testFolder = new File(GlobalVars.gTestDataFolder);
                GlobalVars.deleteDirectory(practiceFolder);
                GlobalVars.deleteDirectory(testFolder);
                // A handler is opened just for this reset and closed straight after it.
                IEDatabaseHandler db = new IEDatabaseHandler(IESettingsActivity.this);
                db.newSession();
                db.close();

                dialog.dismiss();
            }
        });
        // Setting Negative "NO" Button
        alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Showing Alert Message
        alertDialog.show();
    }

    private void tellFriends(){
        String template = "G'day mate! <br>I've been using <b>IE Speaking Practice Free</b> to prepare for my IELTS test and thought that you might need it as well.<br>You can easily find it in Google Play Store with keyword IE Speaking.<br>Cheers!";
        // No recipient is preset for this mail.
        String recipient = "";
        String subject = "IE Speaking Free";

        // The template is written in HTML; the mail gets it as text, with its line breaks.
        sendEmail(recipient, subject, Html.fromHtml(template).toString());

    }
    private void sendFeedback(){
        String subject = "IE Speaking Free Feedback (Android)";
        // The recipient string puts a display name before the address, which is in angle brackets.
        String  recipient = "Support Team<support@mail.example>";
        // The feedback mail opens with an empty body for the user to fill in.
        sendEmail(recipient, subject,  "");

    }
    private void rateMyApp(){
        // Go to PlayStore
        Uri uri = Uri.parse("market://details?id=com.welrelio.iespeaking2");
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            // do nothing
        }

        // Mark the app review as done
        IEDatabaseHandler db = new IEDatabaseHandler(this);
        // Runs after the store attempt even if no app could open it, so any tap marks the review
        // as done.
        db.markAppReviewDone();
        db.close();

    }

    private void sendEmail(String recipient, String subject, String message){
        /* ACTION_SEND action to launch an email client installed on your Android device. */
        Intent mEmailIntent = new Intent(android.content.Intent.ACTION_SEND);
        // EXTRA_EMAIL takes an array, so the single recipient is wrapped in a one-element array.
        String[] toaddresses = {recipient};

        /* Putting receiver email and subject by using putExtra */
        mEmailIntent.putExtra(Intent.EXTRA_EMAIL, toaddresses);
        mEmailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        mEmailIntent.putExtra(Intent.EXTRA_TEXT,  message );
        // The message/rfc822 type asks the chooser for apps that handle mail messages.
        mEmailIntent.setType("message/rfc822");

        // If no app accepts the chooser intent, a short toast says so instead of the activity
        // failing.
        try {
            // the user can choose the email client
            startActivity(Intent.createChooser(mEmailIntent, "Choose an Email client:"));

        } catch (ActivityNotFoundException e) {
            // no email client available
            Toast.makeText(this,
                    "There are no email clients installed.",
                    Toast.LENGTH_SHORT).show();
        }

    }

}
