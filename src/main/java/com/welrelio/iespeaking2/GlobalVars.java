package com.welrelio.iespeaking2;

import android.content.Context;
import android.content.pm.PackageManager;
import android.speech.tts.TextToSpeech;

import java.io.File;

/**
 * Settings and state shared by every screen: data folders, recording format, the user, the text
 * to speech engine, ad timing, colours and the server's addresses.
 */
public class GlobalVars {
	// Folders, set by the launcher
	public static String gDataFolder = "";
	public static String gPracticeDataFolder = "";
	public static String gTestDataFolder = "";

	// Recordings are AAC in an MPEG-4 container
	public static String gRecordFileExtension = ".m4a";
	/**
	 * Recordings are sampled at 8000 Hz; the test screen passes this value to
	 * MediaRecorder.setAudioSamplingRate.
	 */
	public static int gSampleRate = 8000;
	// What SQLite's datetime('now','localtime') writes
	public static String gSQLDateTimeFormat = "yyyy-MM-dd HH:mm:ss";

	public static TextToSpeech gTTS = null;
	public static boolean gIsUSVoiceAvailable = false;
	public static boolean gIsUKVoiceAvailable = false;
	public static boolean gIsCANVoiceAvailable = false;
	public static boolean gIsEnglishVoiceAvailable = false;
	public static boolean gIsTTSOK = false;

	public static boolean gIsSmallScreen = false;
	public static boolean gHasShownTOU = false;
	public static boolean gCanViewWithoutUpload = false;
	public static boolean gNoAdForCueCards = false;
	public static boolean gNoAdForTests = false;
	public static boolean gNoAdForTopic1 = false;

	// The user; "" until a name is registered
	public static String gUserName = "";
	public static String gUserTag = "";
	public static String gUserDisplayName = "";
	public static String gDBVersion = "";
	public static final int MIN_NAME_LENGTH = 1;
	public static final int MAX_NAME_LENGTH = 30;

	// Tells the server which purchases this copy holds
	public static String gAppID = "";

	// Ads
	public static long gLastTimeClickOnAd = 0;
	/**
	 * Ten minutes in milliseconds: 10 × 60 × 1000 = 600000.
	 */
	public static long gBetweenClicks = 600000;
	/**
	 * One minute in milliseconds.
	 */
	public static long MilliSecsBetweenAds1 = 60000;
	public static long MilliSecsBetweenAds4Samples = 60000;
	public static String myAdInterstitialID = "interstitial";

	// Colours
	public static String gGREEN_COLOR = "#2E7D32";
	public static String gGREEN_COLOR2 = "#66BB6A";
	public static String gYELLOW_COLOR = "#F9A825";
	public static String gGRAY_COLOR = "#9E9E9E";
	public static String gDISABLETEXT_COLOR = "#BDBDBD";

	// The server: the system property iespeaking.server, else this machine
	public static String gBaseURL = System.getProperty("iespeaking.server", "http://localhost:8765/");
	/**
	 * Each address is built once, when the class loads, so changing gBaseURL later leaves all of
	 * these on the old server.
	 */
	public static String gGetNumFeedbackURL = gBaseURL + "GetNumFeedback";
	public static String gGetInfoForTopicsURL = gBaseURL + "GetInfoForTopics";
	public static String gGetQuestionsWithSamplesURL = gBaseURL + "GetQuestionsWithSamples";
	public static String gGetNumAnswersURL = gBaseURL + "GetNumAnswers";
	public static String gUploadAnswerURL = gBaseURL + "UploadAnswer";
	public static String gGetTestsWithSamplesURL = gBaseURL + "GetTestsWithSamples";
	public static String gInitUploadTestURL = gBaseURL + "InitUploadTest";
	public static String gUploadTestURL = gBaseURL + "UploadTest";
	public static String gUploadTestDoneURL = gBaseURL + "UploadTestDone";
	public static String gSampleAnswersURL = gBaseURL + "SampleAnswer?";
	public static String gQuestionReviewURL = gBaseURL + "QuestionReview";
	public static String gFeedbackURL = gBaseURL + "feedback/";
	public static String gListTestURL = gBaseURL + "ListTest";

	/**
	 * Call this again after any gNoAdFor flag changes. The suffixes always come in the order t, c,
	 * x; for example, Part 1 topics and tests bought gives "ies2-t-x".
	 */
	public static void updateAppID() {
		gAppID = "ies2" + (gNoAdForTopic1 ? "-t" : "") + (gNoAdForCueCards ? "-c" : "") + (gNoAdForTests ? "-x" : "");
	}

	/**
	 * Deletes what the folder holds and leaves the folder, so recordings can go on after a new
	 * session.
	 */
	public static void deleteDirectory(File dir) {
		// listFiles gives null when dir is not a folder or cannot be read, and then nothing is
		// deleted.
		File[] files = dir.listFiles();
		if (files == null) return;
		for (File f : files) {
			// Subfolders are emptied first, since File.delete removes only an empty folder.
			if (f.isDirectory()) deleteDirectory(f);
			// The result is not checked, so a file that cannot be deleted stays without any error.
			f.delete();
		}
	}

	/**
	 * Returns "" when the package cannot be found.
	 */
	public static String getApplicationVersionName(Context c) {
		try {
			return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * Returns 0 when the package cannot be found.
	 */
	public static int getApplicationVersionCode(Context c) {
		try {
			return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}
}
