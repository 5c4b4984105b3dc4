/*
 * Robolectric tests of start-up: the page URL loaded with its extra headers and user agent, how
 * the shortcut extra and the start_page preference pick the page, and that rotation keeps activity
 * and web view while a saved state restores the page. BASE, loaded and launch are shared with the
 * other test classes.
 */
package it.qbit.televideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
  /**
   * Pages are addressed as a fragment page.subpage after this base, e.g. #100.1.
   */
  static final String BASE = "https://www.teletext-mirror.example/tv/televideo/";

  /**
   * Last URL the web view was asked to load, which may also be a javascript: call.
   */
  static String loaded(Televideo activity) {
    return shadowOf(activity.webView).getLastLoadedUrl();
  }

  /**
   * The page extra is added only when given; setup drives the activity through create, start and
   * resume.
   */
  static Televideo launch(String page) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), Televideo.class);
    if (page != null)
      intent.putExtra("page", page);
    return Robolectric.buildActivity(Televideo.class, intent).setup().get();
  }

  @Test
  public void launchLoadsStartPageWithHeaders() {
    Televideo activity = launch(null);
    assertEquals(BASE + "#100.1", loaded(activity));
    Map<String, String> headers = shadowOf(activity.webView).getLastAdditionalHttpHeaders();
    assertEquals("Televideo-1", headers.get("w-AppID"));
    assertEquals("false", headers.get("w-NoAds"));
    // Matches Robolectric's default 320 by 470 screen.
    assertEquals("320x470", headers.get("w-DisplaySize"));
    assertTrue(headers.containsKey("w-Device"));
    assertTrue(activity.webView.getSettings().getUserAgentString().trim().endsWith("AppID/Televideo-1"));

    // A stored start_page replaces 100 on the next launch.
    PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("start_page", "230").commit();
    assertEquals(BASE + "#230.1", loaded(launch(null)));
  }

  @Test
  public void shortcutExtraOpensItsPage() {
    assertEquals(BASE + "#105.1", loaded(launch("105")));
    // A non-numeric extra falls back to page 100.
    assertEquals(BASE + "#100.1", loaded(launch("abc")));
  }

  @Test
  public void rotationKeepsTheWebViewAndRestoreKeepsThePage() {
    ActivityController<Televideo> controller = Robolectric.buildActivity(Televideo.class).setup();
    Televideo activity = controller.get();
    WebView webView = activity.webView;
    // The same activity and web view after the change show that rotation is handled without
    // recreating the activity.
    RuntimeEnvironment.setQualifiers("+land");
    controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
    assertSame(activity, controller.get());
    assertSame(webView, activity.webView);
    assertSame(activity.findViewById(R.id.webViewFrame), webView.getParent());

    // currentPage is set directly in place of a move; a new activity built from the saved bundle
    // must load page 203.
    activity.currentPage = 203;
    Bundle state = new Bundle();
    controller.saveInstanceState(state);
    assertEquals(BASE + "#203.1", loaded(Robolectric.buildActivity(Televideo.class).setup(state).get()));
  }
}
