package com.welrelio;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welrelio.iespeaking2.MainLauncherActivity;
import com.welrelio.iespeaking2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: starts the server replacement, then the app on its host (the
 * launcher under Robolectric, from a clean data folder), and prints what the launcher shows.
 * Left out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		TestSupport.startServer();
		MainLauncherActivity launcher = TestSupport.startApp();
		// Runs the work already pending on the main looper; the condition holds at once.
		TestSupport.idleUntil(() -> true);
		// Gives the server's replies time to arrive before they are run on the main looper.
		Thread.sleep(500);
		TestSupport.idleUntil(() -> true);
		System.out.println("IE Speaking started, server " + com.welrelio.iespeaking2.GlobalVars.gBaseURL);
		int[] buttons = {R.id.buttonMainP1, R.id.buttonMainP2, R.id.buttonMainP3, R.id.buttonMainDoATest,
				R.id.buttonMainReview, R.id.buttonMainSettings, R.id.buttonMainLauncherPro};
		// Only visible buttons are printed, so the list shows what the launcher offers this user.
		for (int id : buttons) {
			Button b = (Button) launcher.findViewById(id);
			if (b.getVisibility() == View.VISIBLE) System.out.println("[" + b.getText() + "]");
		}
		TextView banner = (TextView) launcher.findViewById(R.id.textViewMainMessage);
		System.out.println("Banner: " + (banner.getVisibility() == View.VISIBLE ? banner.getText() : "(none)"));
		TextView badge = (TextView) launcher.findViewById(R.id.textViewMainNumFeedback);
		System.out.println("Feedback badge: " + (badge.getVisibility() == View.VISIBLE ? badge.getText() : "(none)"));
	}
}
