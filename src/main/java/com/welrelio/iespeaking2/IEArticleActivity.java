/*
 * Displays a web page whose address arrives in the launching Intent inside an embedded WebView,
 * with an Up arrow that closes the screen. onCreate loads the page and then enables the arrow, and
 * onOptionsItemSelected handles the arrow's tap.
 */
package com.welrelio.iespeaking2;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page that the launcher's banner names, given as the String extra "URL".
 */
public class IEArticleActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ie_article);

		WebView myWebView = (WebView) findViewById(R.id.webViewArticle);
		// Links open inside this screen
		myWebView.setWebViewClient(new WebViewClient());
		String url = getIntent().getStringExtra("URL");
		// Without the extra nothing is loaded and the view stays blank.
		if (url != null) myWebView.loadUrl(url);
		initActionBar();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Finishing the activity returns to the screen below it on the back stack.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@SuppressLint("NewApi")
	private void initActionBar() {
		ActionBar ac = getActionBar();
		if (ac != null) ac.setDisplayHomeAsUpEnabled(true);
	}
}
