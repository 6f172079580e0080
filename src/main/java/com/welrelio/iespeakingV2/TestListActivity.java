/*
 * Runs two views on one screen: the test list (lvTests) and a transcript of bubbles (lvTest) used
 * while a test is taken. A test is a loop driven by callbacks: askNextQuestion shows and speaks a
 * question, and the utterance listener or a posted runnable calls questionAsked, which either
 * starts a recording or moves on. stopRecording, fired by the button or the stopAnswer timeout,
 * adds the answer bubble and asks again until nextQuestion returns null. isTesting gates each
 * step, so once it is cleared, late callbacks do nothing. Playback of answers is allowed only
 * after finishTest.
 */
package com.welrelio.iespeakingV2;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.welrelio.iespeaking2.GlobalVars;
import com.welrelio.iespeaking2.IEStoreActivity;
import com.welrelio.iespeaking2.R;
import com.welrelio.modelv2.IEDatabaseHandler;
import com.welrelio.modelv2.IEQuestion;
import com.welrelio.modelv2.IETest;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the tests and takes one. A locked test opens the store, a done one its review. An enabled
 * test is taken on this screen: each question is shown as a bubble and spoken, then the answer is
 * recorded for at most the question's MaxTimeAllowed seconds (or until the user stops it) and
 * shown as a bubble that plays.
 */
public class TestListActivity extends Activity {
	private static final int IE_STORE = 1;

	private ArrayList<IETest> Tests;
	private TestListAdapter mTestAdapter;
	/**
	 * Comma-separated IDs of tests with model answers; it stays empty until the server replies.
	 */
	private String TestsWithSamples = "";
	private ListView lvTests, lvTest;
	private Button btnTest;
	private TextView txtStatus;

	private IETest mTest;
	private IEQuestion currentQuestion;
	private ArrayList<BubbleMessage> messages = new ArrayList<BubbleMessage>();
	private DoATestAdapter mAdapter;
	private boolean isTesting = false;
	private MediaRecorder recorder;
	private MediaPlayer myplayer;
	private int playingRow = -1;
	private long recordStartTime;
	/**
	 * Timeouts and speech callbacks are posted here, so all test state is touched on the main
	 * thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Posted with the question's time limit when recording starts and removed whenever recording
	 * stops first, so a stale timeout cannot cut the next answer short.
	 */
	private Runnable stopAnswer = new Runnable() {
		public void run() {
			stopRecording();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test_list);

		txtStatus = (TextView) findViewById(R.id.textViewTestListStatus);
		lvTests = (ListView) findViewById(R.id.listViewTestList);
		Tests = new ArrayList<IETest>();
		mTestAdapter = new TestListAdapter(this, Tests);
		lvTests.setAdapter(mTestAdapter);
		lvTests.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				IETest t = mTestAdapter.getItem(position);
				if (t != null) testClickHandler(t);
			}
		});

		lvTest = (ListView) findViewById(R.id.listViewDoATest);
		mAdapter = new DoATestAdapter(this, messages);
		// Bubble taps reach playOrStop, which ignores them while a test runs.
		mAdapter.addPlayRequestListener(new PlayRequestListener() {
			@Override
			public void PlayRequestEventReceived(PlayRequestEvent event) {
				playOrStop(event.bubble, event.Pos);
			}
		});
		lvTest.setAdapter(mAdapter);
		lvTest.setDivider(null);

		btnTest = (Button) findViewById(R.id.buttonDoATest);
		btnTest.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// While an answer is recorded the button ends it; after the test it goes back to
				// the list.
				if (recorder != null) stopRecording();
				else if (!isTesting) showTestList();
			}
		});

		loadTests();
		getTestsWithSampleAnswers();
		initActionBar();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The engine is shared: another screen may have taken its listener meanwhile
		InitTTS();
	}

	@Override
	protected void onDestroy() {
		// Clearing isTesting first makes any pending utterance or posted callback return without
		// starting a recording on a destroyed screen.
		isTesting = false;
		mHandler.removeCallbacks(stopAnswer);
		releaseRecorder();
		stopPlaying();
		if (GlobalVars.gTTS != null) {
			try {
				GlobalVars.gTTS.stop();
			} catch (Exception e) {
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a completed purchase reloads the list, so newly enabled tests become tappable.
		if (requestCode == IE_STORE && resultCode == Activity.RESULT_OK) {
			loadTests();
		}
	}

	private void loadTests() {
		IEDatabaseHandler db = new IEDatabaseHandler(this);
		// The list is replaced by new objects, so the model-answer marks are applied again before
		// the adapter gets them.
		Tests = db.getListOfTests();
		db.close();
		markTestsWithSamples();
		mTestAdapter.setData(Tests);
	}

	private void testClickHandler(IETest test) {
		// Order matters: a locked test goes to the store even if done, and only an enabled,
		// unfinished test starts here.
		if (!test.isTestEnabled()) {
			Intent intent = new Intent(this, IEStoreActivity.class);
			Bundle b = new Bundle();
			b.putInt("PartNo", 0);
			intent.putExtras(b);
			startActivityForResult(intent, IE_STORE);
		} else if (test.hasDone()) {
			Intent intent = new Intent(this, TestReviewDetailsActivity.class);
			intent.putExtra("TestID", test.TestID);
			startActivity(intent);
		} else {
			startTest(test.TestID);
		}
	}

	private void showTestList() {
		mAdapter.removeAllMessages();
		mAdapter.notifyDataSetChanged();
		lvTest.setVisibility(View.GONE);
		btnTest.setVisibility(View.GONE);
		txtStatus.setVisibility(View.GONE);
		lvTests.setVisibility(View.VISIBLE);
		loadTests();
	}

	private void startTest(String testID) {
		IEDatabaseHandler db = new IEDatabaseHandler(this);
		mTest = db.getTest(testID);
		mTest.Questions = db.getQuestionsOfTest(testID);
		db.close();
		mTest.CurrentQuestionIndex = -1;
		mTest.markStartTime(this);

		lvTests.setVisibility(View.GONE);
		lvTest.setVisibility(View.VISIBLE);
		btnTest.setVisibility(View.VISIBLE);
		// The stop button stays disabled while a question is spoken, and only startRecording
		// enables it, so a tap cannot end an answer that has not begun.
		btnTest.setEnabled(false);
		btnTest.setText(R.string.test_stop_answering);
		txtStatus.setVisibility(View.VISIBLE);
		txtStatus.setText(mTest.TestName);
		mAdapter.removeAllMessages();
		mAdapter.setPlayRowAllowed(false);
		isTesting = true;
		askNextQuestion();
	}

	private void addMessage(BubbleMessage msg) {
		mAdapter.add(msg);
		mAdapter.notifyDataSetChanged();
		lvTest.setSelection(lvTest.getCount() - 1);
	}

	/**
	 * Shows and speaks the next question under its ID; the utterance listener goes on when it has
	 * been spoken. Without an engine it goes straight on.
	 */
	private void askNextQuestion() {
		// Guards against callbacks that arrive after the test ended or the screen was destroyed.
		if (!isTesting) return;
		currentQuestion = mTest.nextQuestion();
		if (currentQuestion == null) {
			finishTest();
			return;
		}
		BubbleMessage msg = new BubbleMessage(false, currentQuestion.DecryptedQuestionText);
		msg.MaxAllowed = currentQuestion.MaxTimeAllowed;
		addMessage(msg);
		currentQuestion.markAskedWhen4ATest(this);
		if (GlobalVars.gTTS != null) {
			@SuppressWarnings("deprecation")
			HashMap<String, String> myHashRender = new HashMap<String, String>();
			// The question ID doubles as the utterance ID, which onSpoken compares to tell whether
			// this utterance is the current question.
			myHashRender.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, String.valueOf(currentQuestion.ID));
			// QUEUE_FLUSH drops any utterance still queued or speaking.
			GlobalVars.gTTS.speak(currentQuestion.DecryptedQuestionText, TextToSpeech.QUEUE_FLUSH, myHashRender);
		} else {
			// Posted rather than called directly, so askNextQuestion returns before the next step
			// runs; without an engine the test still proceeds question by question.
			mHandler.post(new Runnable() {
				public void run() {
					questionAsked();
				}
			});
		}
	}

	/**
	 * A Part 2 question of 60 s is the preparation time and is only spoken; every other question
	 * with a time allowed is answered.
	 */
	private void questionAsked() {
		if (!isTesting) return;
		// Example: Section 2 with MaxTimeAllowed 60 is skipped, Section 2 with 120 records for up
		// to 120 s, and MaxTimeAllowed 0 is skipped in any section.
		if (currentQuestion.MaxTimeAllowed > 0 && !(currentQuestion.Section == 2 && currentQuestion.MaxTimeAllowed == 60)) {
			startRecording();
		} else {
			askNextQuestion();
		}
	}

	private void startRecording() {
		try {
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			recorder.setAudioSamplingRate(GlobalVars.gSampleRate);
			// Each question writes its own file, which stopRecording later hands to the answer
			// bubble for playback.
			recorder.setOutputFile(currentQuestion.getWaveFilePath4Test());
			recorder.prepare();
			recorder.start();
			recordStartTime = System.currentTimeMillis();
		} catch (Exception e) {
			// On failure the question is left unanswered and the test moves on; the error stays in
			// the status line until something replaces it.
			releaseRecorder();
			txtStatus.setText("Error starting recording agent");
			askNextQuestion();
			return;
		}
		txtStatus.setText("Answer now: up to " + String.valueOf(currentQuestion.MaxTimeAllowed) + " seconds");
		btnTest.setEnabled(true);
		// Seconds become milliseconds, and 1000L keeps the product a long; 120 s gives 120000 ms.
		mHandler.postDelayed(stopAnswer, currentQuestion.MaxTimeAllowed * 1000L);
	}

	private void stopRecording() {
		// Removed first, so a manual stop cancels the pending timeout; the null check then makes a
		// second call, from either the timeout or the button, a no-op.
		mHandler.removeCallbacks(stopAnswer);
		if (recorder == null) return;
		releaseRecorder();
		btnTest.setEnabled(false);
		txtStatus.setText(mTest.TestName);
		currentQuestion.markDoneWhen4ATest(this);
		// Whole seconds, truncated: a 45.9 s answer shows as "[Response: 45s]".
		long nSecs = (System.currentTimeMillis() - recordStartTime) / 1000;
		BubbleMessage msg = new BubbleMessage(true, "[Response: " + String.valueOf(nSecs) + "s]");
		msg.waveFileName = currentQuestion.getWaveFilePath4Test();
		addMessage(msg);
		askNextQuestion();
	}

	/**
	 * MediaRecorder.stop throws when nothing valid was recorded; the exception is swallowed so
	 * release still runs and the field is cleared.
	 */
	private void releaseRecorder() {
		if (recorder != null) {
			try {
				recorder.stop();
			} catch (Exception e) {
			}
			recorder.release();
			recorder = null;
		}
	}

	private void finishTest() {
		isTesting = false;
		mTest.markDonePractising(this);
		txtStatus.setText(mTest.TestName + " is done. Tap an answer to play it.");
		btnTest.setText("Close");
		btnTest.setEnabled(true);
		mAdapter.setPlayRowAllowed(true);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Plays the answer bubble at Pos, or stops it when it is the one playing.
	 */
	private void playOrStop(BubbleMessage msg, int Pos) {
		if (isTesting || msg == null) return;
		// Remembered before stopPlaying resets playingRow, so tapping the playing row only stops
		// it, while tapping another row stops the current one and plays the new one.
		boolean same = (playingRow == Pos);
		stopPlaying();
		if (same) return;
		try {
			myplayer = new MediaPlayer();
			myplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					stopPlaying();
				}
			});
			myplayer.setDataSource(msg.waveFileName);
			myplayer.prepare();
			myplayer.start();
			playingRow = Pos;
			mAdapter.setPlayingState(Pos);
		} catch (Exception e) {
			// Any failure to open or play the file leaves nothing playing and no row marked.
			stopPlaying();
		}
		mAdapter.notifyDataSetChanged();
	}

	private void stopPlaying() {
		if (myplayer != null) {
			try {
				if (myplayer.isPlaying()) myplayer.stop();
			} catch (IllegalStateException e) {
			}
			myplayer.release();
			myplayer = null;
		}
		if (playingRow >= 0) {
			mAdapter.stopPlaying(playingRow);
			mAdapter.notifyDataSetChanged();
		}
		playingRow = -1;
	}

	private void InitTTS() {
		if (GlobalVars.gTTS != null) {
			// Both done and error call onSpoken, so a failed utterance still advances the test
			// instead of stalling it.
			GlobalVars.gTTS.setOnUtteranceProgressListener(new UtteranceProgressListener() {
				@Override
				public void onStart(String utteranceId) {
				}

				@Override
				public void onError(String utteranceId) {
					onSpoken(utteranceId);
				}

				@Override
				public void onDone(String utteranceId) {
					onSpoken(utteranceId);
				}
			});
		}
	}

	/**
	 * The engine answers on its own thread; the test goes on, on the main thread, once the
	 * question being asked has been spoken.
	 */
	private void onSpoken(final String utteranceId) {
		mHandler.post(new Runnable() {
			public void run() {
				// Utterances from other screens or earlier questions are ignored because their IDs
				// differ.
				if (isTesting && currentQuestion != null && utteranceId.equalsIgnoreCase(String.valueOf(currentQuestion.ID))) {
					questionAsked();
				}
			}
		});
	}

	/**
	 * The server lists the tests with model answers by ID, compared without whitespace.
	 */
	private void markTestsWithSamples() {
		for (IETest t : Tests) {
			// Example: ID "Test 1" becomes "Test1" and matches a list entry " test1 " after
			// trimming and case folding.
			String id = t.TestID.replaceAll("\\s", "");
			for (String s : TestsWithSamples.split(",")) {
				if (s.trim().equalsIgnoreCase(id)) t.ModelAnswer = true;
			}
		}
	}

	private void getTestsWithSampleAnswers() {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("username", GlobalVars.gUserName);
		params.put("a", GlobalVars.gAppID);
		// Only onSuccess is overridden, so a failed request leaves every test unmarked.
		client.post(GlobalVars.gGetTestsWithSamplesURL, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					// A reply without TestList throws JSONException and leaves the marks as they
					// were.
					TestsWithSamples = response.getString("TestList");
					markTestsWithSamples();
					mTestAdapter.notifyDataSetChanged();
				} catch (JSONException e) {
				}
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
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
