package it.qbit.televideo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app the way a launcher does, with Robolectric as the host: the launch intent from the
 * manifest, an optional page (-Dpage=105) as the shortcut extra, the activity driven to resumed.
 * Prints what the WebView was asked to load. Not a test: run it with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

  @Test
  public void start() {
    Context context = RuntimeEnvironment.getApplication();
    // This resolves the launcher activity declared in the manifest, as a launcher would.
    Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    // The property is passed unchecked, so a non-numeric page reaches the activity as is.
    if (System.getProperty("page") != null)
      launch.putExtra("page", System.getProperty("page"));
    // setup() drives the activity through create, start and resume.
    Televideo activity = Robolectric.buildActivity(Televideo.class, launch).setup().get();
    ShadowWebView webView = shadowOf(activity.webView);
    System.out.println("Started " + launch.getComponent().flattenToShortString());
    System.out.println("URL: " + webView.getLastLoadedUrl());
    System.out.println("Headers: " + webView.getLastAdditionalHttpHeaders());
    System.out.println("User agent: " + activity.webView.getSettings().getUserAgentString());
  }
}
