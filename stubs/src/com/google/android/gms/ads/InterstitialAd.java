// Stand-in for the ad service's full-screen ad, which this project can't have: it never loads one.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
	private String adUnitId;
	private AdListener listener;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
	}

	/**
	 * Always false; the real one turns true once an ad loads.
	 */
	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
