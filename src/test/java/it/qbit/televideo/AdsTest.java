/*
 * Robolectric tests of the ad modes: the page's "ads" prompt switching between banner, ad web view
 * and none, the banner following the activity life cycle, the ad-free week a banner click grants,
 * and no banner on a wide screen.
 */
package it.qbit.televideo;

import static it.qbit.televideo.LaunchTest.BASE;
import static it.qbit.televideo.LaunchTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
  /**
   * One day in milliseconds, 24 × 60 × 60 × 1000, used to place the last click inside or outside
   * the week.
   */
  static final long DAY = 86400000L;
  SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

  /**
   * Returns null when the layout holds no banner, which is how these tests tell that the banner is
   * off.
   */
  static AdView banner(Televideo activity) {
    return activity.findViewById(R.id.adView);
  }

  /**
   * Sends the page's "ads" command with the mode as the prompt's value and ignores the answer;
   * idling the main looper runs any posted work before the caller asserts.
   */
  void adMode(Televideo activity, String mode) {
    shadowOf(activity.webView).getWebChromeClient()
        .onJsPrompt(activity.webView, BASE, "ads", mode, new JsPromptResult(r -> { }));
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Switching ads must neither recreate the page's web view nor take it out of its frame.
   */
  void assertAttached(Televideo activity, WebView webView) {
    assertSame(webView, activity.webView);
    assertSame(activity.findViewById(R.id.webViewFrame), webView.getParent());
  }

  @Test
  public void pageChoosesTheAdMode() {
    Televideo activity = launch(null);
    WebView webView = activity.webView;
    // No mode is stored yet, so the first launch has no banner.
    assertNull(banner(activity));
    adMode(activity, "admob");
    assertEquals("admob", prefs.getString("ads", ""));
    assertTrue(banner(activity).isAdRequested());
    assertAttached(activity, webView);

    // "web" drops the banner and loads the ad page, the base URL plus ?p=ads, in a web view of its
    // own.
    adMode(activity, "web");
    assertNull(banner(activity));
    WebView ads = activity.findViewById(R.id.adWebView);
    assertEquals(BASE + "?p=ads", shadowOf(ads).getLastLoadedUrl());
    assertAttached(activity, webView);

    adMode(activity, "refresh");
    adMode(activity, "web");
    // "refresh" followed by "web" must keep the same ad web view object.
    assertSame(ads, activity.findViewById(R.id.adWebView));

    adMode(activity, "no");
    assertNull(activity.findViewById(R.id.adWebView));
    assertNull(banner(activity));
    assertAttached(activity, webView);
  }

  @Test
  public void bannerFollowsTheActivity() {
    // commit writes synchronously, so the mode is stored before setup reads it.
    prefs.edit().putString("ads", "admob").commit();
    ActivityController<Televideo> controller = Robolectric.buildActivity(Televideo.class).setup();
    AdView banner = banner(controller.get());
    controller.pause();
    assertTrue(banner.isPaused());
    controller.resume();
    assertFalse(banner.isPaused());
    controller.pause().stop().destroy();
    assertTrue(banner.isDestroyed());
  }

  @Test
  public void clickGrantsAnAdFreeWeek() {
    // A stale click time of 1 must be removed by the click, so the week is timed from the next
    // launch.
    prefs.edit().putString("ads", "admob").putLong("noads_lastclick", 1).commit();
    banner(launch(null)).performClick();
    assertTrue(prefs.getBoolean("noads", false));

    // The launch after the click starts the week: no banner, the w-NoAds header is "true" and the
    // current time is stored as the click time.
    Televideo activity = launch(null);
    assertNull(banner(activity));
    assertEquals("true", shadowOf(activity.webView).getLastAdditionalHttpHeaders().get("w-NoAds"));
    assertTrue(prefs.getLong("noads_lastclick", 0) > 0);
    assertNull(banner(launch(null)));

    // Eight days ago is past the seven-day week, so the banner returns and noads is reset to
    // false.
    prefs.edit().putLong("noads_lastclick", System.currentTimeMillis() - 8 * DAY).commit();
    assertNotNull(banner(launch(null)));
    assertFalse(prefs.getBoolean("noads", true));

    // A click time a day in the future also shows the banner, so a clock set back does not stretch
    // the week.
    prefs.edit().putBoolean("noads", true).putLong("noads_lastclick", System.currentTimeMillis() + DAY).commit();
    assertNotNull(banner(launch(null)));
  }

  @Test
  public void wideScreensShowNoAds() {
    prefs.edit().putString("ads", "admob").commit();
    // The land qualifier widens the screen; the stored banner mode still gives no banner.
    RuntimeEnvironment.setQualifiers("+land");
    assertNull(banner(launch(null)));
  }
}
