package it.qbit.televideo;

import static it.qbit.televideo.LaunchTest.BASE;
import static it.qbit.televideo.LaunchTest.launch;
import static it.qbit.televideo.LaunchTest.loaded;
import static it.qbit.televideo.PageCommandsTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric tests of the options menu, the back key and the exit dialog, each against an
 * activity launched fresh before the test. Effects are read from started intents, the latest alert
 * dialog, the web view's shadow, toasts, preferences and window flags.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
  /**
   * Page that both the help item and the exit dialog's neutral button open.
   */
  static final String HELP = "https://www.app-maker.example/?televideo";
  Televideo activity;
  ShadowActivity shadow;
  ShadowWebView page;
  SharedPreferences prefs;

  @Before
  public void setUp() {
    activity = launch(null);
    shadow = shadowOf(activity);
    page = shadowOf(activity.webView);
    prefs = PreferenceManager.getDefaultSharedPreferences(activity);
  }

  /**
   * Takes the next started intent off Robolectric's queue, so each call consumes one, and checks
   * it is a VIEW of the given URL.
   */
  static void assertViewed(Activity activity, String url) {
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(url, view.getDataString());
  }

  /**
   * Calls onKeyDown directly, so only the activity's own handling of the back key is exercised.
   */
  void back() {
    activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
  }

  @Test
  public void menuItemsDoTheirWork() throws Exception {
    shadow.clickMenuItem(R.id.menu_help);
    assertViewed(activity, HELP);
    shadow.clickMenuItem(R.id.menu_about);
    // The message must carry this build's versionName and versionCode, 1.0 and 1.
    assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("1.0 (1)"));
    // Refresh must clear both cache and history, then reload exactly once.
    shadow.clickMenuItem(R.id.menu_refresh);
    assertTrue(page.wasClearCacheCalled() && page.wasClearHistoryCalled());
    assertEquals(1, page.getReloadInvocations());
    // Save and share are done by the page script: the menu only loads a javascript: call, with
    // 'share' as argument for sharing.
    shadow.clickMenuItem(R.id.menu_save);
    assertEquals("javascript:saveImg()", loaded(activity));
    shadow.clickMenuItem(R.id.menu_share);
    assertEquals("javascript:saveImg('share')", loaded(activity));
    assertFalse(activity.isFinishing());
    shadow.clickMenuItem(R.id.menu_exit);
    assertTrue(activity.isFinishing());
  }

  @Test
  public void addShortcutPinsThePage() {
    // The shortcut dialog fills in "Page 105" from currentPage; OK pins a shortcut with id 105
    // whose intent opens Televideo with that page extra.
    activity.currentPage = 105;
    shadow.clickMenuItem(R.id.menu_addshortcut);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Page 105", ((EditText) shadowOf(dialog).getView()).getText().toString());
    click(dialog, AlertDialog.BUTTON_POSITIVE);
    ShortcutInfo pinned = activity.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0);
    assertEquals("105", pinned.getId());
    assertEquals("Page 105", pinned.getShortLabel());
    assertEquals("105", pinned.getIntent().getStringExtra("page"));
    assertEquals(Televideo.class.getName(), pinned.getIntent().getComponent().getClassName());

    // With pinning unsupported the same steps must end in the shortcut_error toast.
    shadowOf(activity.getSystemService(ShortcutManager.class)).setIsRequestPinShortcutSupported(false);
    shadow.clickMenuItem(R.id.menu_addshortcut);
    click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
    assertEquals(activity.getString(R.string.shortcut_error), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void preferencesAreShownAndAppliedOnReturn() {
    // Preferences start for a result with request code 0; building that screen checks that every
    // key the activity reads is defined there.
    shadow.clickMenuItem(R.id.menu_pref);
    ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
    assertEquals(0, started.requestCode);
    PreferenceActivity screen = (PreferenceActivity) Robolectric.buildActivity(Preferences.class, started.intent).setup().get();
    for (String key : new String[] {"fullscreen", "keepscreenon", "start_page", "orientation", "backbutton", "swipe_sub", "swipe_pag"})
      assertNotNull(key, screen.findPreference(key));

    // Values are written before the result arrives because they are applied on return; the web
    // view must survive that without leaving its frame.
    prefs.edit().putBoolean("fullscreen", true).putBoolean("keepscreenon", true).putString("orientation", "landscape").commit();
    WebView webView = activity.webView;
    shadow.receiveResult(started.intent, Activity.RESULT_OK, null);
    int flags = activity.getWindow().getAttributes().flags;
    assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    assertSame(webView, activity.webView);
    assertSame(activity.findViewById(R.id.webViewFrame), webView.getParent());
  }

  @Test
  public void backKeyGoesBackOnlyAfterMovesElseAsksToExit() {
    // With history and moveCount 2, back goes back once and shows no dialog.
    page.setCanGoBack(true);
    activity.moveCount = 2;
    back();
    assertEquals(1, page.getGoBackInvocations());
    assertNull(ShadowAlertDialog.getLatestAlertDialog());

    // At moveCount 1 back asks to exit instead, even though history exists.
    activity.moveCount = 1;
    back();
    assertEquals(1, page.getGoBackInvocations());
    assertEquals(activity.getString(R.string.msg_exitconfirm), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

    // "menu" makes back open the options menu.
    prefs.edit().putString("backbutton", "menu").commit();
    assertNull(shadow.getOptionsMenu());
    back();
    assertNotNull(shadow.getOptionsMenu());

    // Clears the remembered dialog so the last check sees only a new one; "exit" asks to exit even
    // with moves and history.
    ShadowAlertDialog.reset();
    prefs.edit().putString("backbutton", "exit").commit();
    activity.moveCount = 2;
    back();
    assertEquals(1, page.getGoBackInvocations());
    assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
  }

  /**
   * Neutral opens help, negative opens the options menu, positive finishes the activity.
   */
  @Test
  public void exitDialogButtons() {
    activity.confirmExit();
    click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
    assertViewed(activity, HELP);
    activity.confirmExit();
    click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
    assertNotNull(shadow.getOptionsMenu());
    activity.confirmExit();
    click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
    assertTrue(activity.isFinishing());
  }
}
