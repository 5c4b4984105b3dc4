// Stand-in for the ad network's listener (see AdView): only the click is reported.
package com.google.android.gms.ads;

public abstract class AdListener {
  public void onAdClicked() {
  }
}
