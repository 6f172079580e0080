package com.welrelio.iespeaking2;

/**
 * Stand-in for the app's own text decoder, which is not part of this project: it decodes
 * nothing. Question and cue-card texts therefore stay empty; the callers catch the failure.
 */
public class MyEncryptor {
	/**
	 * Always throws, whatever the text and key; every caller has to catch the exception.
	 */
	public String decrypt(String text, String key) throws Exception {
		throw new UnsupportedOperationException("MyEncryptor is a stand-in and decodes nothing");
	}
}
