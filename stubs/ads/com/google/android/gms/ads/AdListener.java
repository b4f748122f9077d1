// Stand-in for the ad service's SDK (it can't be had here): the callback the app overrides.
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdClosed() {
	}
}
