package com.welrelio;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welrelio.iespeaking2.GlobalVars;
import com.welrelio.iespeaking2.MainLauncherActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.BindException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import ieserver.IEServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the server replacement, a fresh start of the app, and waiting for replies. */
public class TestSupport {
	/** Starts the server replacement where GlobalVars points, once for the whole run. */
	public static void startServer() throws IOException {
		try {
			// The port comes from gBaseURL: 8765 unless iespeaking.server names another. An
			// address without a port gives -1.
			IEServer.start(java.net.URI.create(GlobalVars.gBaseURL).getPort(), new File("stubs/server/data"));
		} catch (BindException alreadyServing) {
		}
	}

	/** The app as its host starts it: the launcher, with the shared state of an earlier test cleared. */
	public static MainLauncherActivity startApp() {
		// GlobalVars is static, so values from an earlier test would carry over; they are reset
		// before the launcher is built.
		GlobalVars.gTTS = null;
		GlobalVars.gUserName = "";
		GlobalVars.gHasShownTOU = false;
		GlobalVars.gCanViewWithoutUpload = false;
		// setup takes the launcher through create, start and resume, so it is visible.
		return Robolectric.buildActivity(MainLauncherActivity.class).setup().get();
	}

	/** Runs the main looper until the condition holds (replies of the server arrive there). */
	public static void idleUntil(Callable<Boolean> condition) throws Exception {
		// At most 500 rounds of about 10 ms each, roughly 5 s plus the looper's own work, before
		// the test fails.
		for (int i = 0; i < 500; i++) {
			// Replies are posted to the main looper, which runs only when it is idled here.
			ShadowLooper.idleMainLooper();
			if (condition.call()) return;
			Thread.sleep(10);
		}
		assertTrue("timed out", condition.call());
	}

	/** Starts the activity that the given one asked for last. */
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		// If nothing was started, or the intent has no component, this fails with a
		// NullPointerException.
		Intent intent = shadowOf(from).getNextStartedActivity();
		// The failure message names the class that was actually started.
		assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(type.getName()));
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The given user shares an answer to the question, straight to the server. */
	public static void shareAs(String user, int question) throws Exception {
		File answer = File.createTempFile("answer", ".m4a");
		Files.write(answer.toPath(), new byte[100]);
		RequestParams params = new RequestParams();
		params.put("answer", answer);
		params.put("username", user);
		params.put("questionid", String.valueOf(question));
		// MIN_VALUE means no reply yet; a reply without Status gives -1 instead.
		int[] status = {Integer.MIN_VALUE};
		new AsyncHttpClient().post(GlobalVars.gUploadAnswerURL, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int code, Header[] headers, JSONObject reply) {
				status[0] = reply.optInt("Status", -1);
			}
		});
		idleUntil(() -> status[0] != Integer.MIN_VALUE);
		// Any status other than 0 fails the test.
		assertEquals(0, status[0]);
	}

	/** A page of the server, as a WebView would load it. */
	public static String fetch(String url) throws IOException {
		// Only spaces are escaped; every other character passes through unchanged.
		try (InputStream in = new URL(url.replace(" ", "%20")).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** An image of the page that fails to load leaves the page; the page failing to connect shows the error page. */
	public static void errorPageOnlyWhenThePageFails(WebView web) {
		WebViewClient client = shadowOf(web).getWebViewClient();
		Object shown = shadowOf(web).getLastLoadData();
		// An error for a sub-resource must leave the loaded data unchanged.
		client.onReceivedError(web, request(false), error(WebViewClient.ERROR_FILE_NOT_FOUND));
		assertSame(shown, shadowOf(web).getLastLoadData());
		client.onReceivedError(web, request(true), error(WebViewClient.ERROR_CONNECT));
		assertTrue(shadowOf(web).getLastLoadData().data.contains("Error connecting to IE Home server"));
	}

	private static WebResourceRequest request(boolean mainFrame) {
		// The proxy answers isForMainFrame with the given flag and false for every other method,
		// so only boolean methods may be called on it.
		return (WebResourceRequest) Proxy.newProxyInstance(TestSupport.class.getClassLoader(),
				new Class<?>[] {WebResourceRequest.class},
				(proxy, method, args) -> "isForMainFrame".equals(method.getName()) && mainFrame);
	}

	private static WebResourceError error(int code) {
		return new WebResourceError() {
			@Override
			public int getErrorCode() {
				return code;
			}

			@Override
			public CharSequence getDescription() {
				return "failed";
			}
		};
	}
}
