package it.qbit.televideo;

import android.app.Activity;
import android.preference.PreferenceManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Drives the banner in the activity's layout along the activity's life. Opening the ad grants the
 * ad-free week: "noads" is set and "noads_lastclick" removed, so the week starts at the next check.
 */
public class AdController {
  private final AdView adView;

  /**
   * The layout must already be set, because the banner is looked up here and its listener is
   * attached at once.
   */
  public AdController(int adViewId, final Activity activity) {
    adView = activity.findViewById(adViewId);
    adView.setAdListener(new AdListener() {
      @Override
      public void onAdClicked() {
        // apply() writes in the background. Removing noads_lastclick lets the next check stamp a
        // fresh time, so every click restarts the week.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
            .putBoolean("noads", true).remove("noads_lastclick").apply();
      }
    });
  }

  public void load() {
    adView.loadAd(new AdRequest.Builder().build());
  }

  public void pause() {
    adView.pause();
  }

  public void resume() {
    adView.resume();
  }

  public void destroy() {
    adView.destroy();
  }
}
