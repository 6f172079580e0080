// Stand-in for the ad service's listener, which this project can't have: the stand-in ads never call it.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdClosed() {
	}

	public void onAdLeftApplication() {
	}
}
