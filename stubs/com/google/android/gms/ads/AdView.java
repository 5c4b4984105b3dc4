// Stand-in for the ad network's banner view: the SDK is not to be had here and an ad service is
// not rebuilt. It draws nothing but its background, records what was asked of it and reports a
// click on it to its listener as the opening of the ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
  private AdListener listener;
  private boolean adRequested, paused, destroyed;

  /**
   * Ignores the adSize and adUnitId attributes, which the SDK reads.
   */
  public AdView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setClickable(true);
  }

  public void setAdListener(AdListener listener) {
    this.listener = listener;
  }

  public void loadAd(AdRequest request) {
    adRequested = true;
  }

  public void pause() {
    paused = true;
  }

  public void resume() {
    paused = false;
  }

  public void destroy() {
    destroyed = true;
  }

  public boolean isAdRequested() {
    return adRequested;
  }

  public boolean isPaused() {
    return paused;
  }

  public boolean isDestroyed() {
    return destroyed;
  }

  @Override
  public boolean performClick() {
    if (listener != null)
      listener.onAdClicked();
    return super.performClick();
  }
}
