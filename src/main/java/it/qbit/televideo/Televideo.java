/*
 * Shows teletext pages in a WebView that loads a remote page, where the URL fragment
 * "#page.subpage" picks what is displayed, and talks back to that page through JavaScript prompt
 * calls. setupWebView builds the layout, with or without an ad area, and creates the WebView only
 * once; on preference or configuration changes it is detached and reattached to the new container.
 * Page script sends commands such as "move", "save", "share", "menu" and "ads" through
 * window.prompt, which ChromeClient.onJsPrompt handles, updating currentPage and moveCount that
 * the back key, shortcuts and onStop later read. Swipes and menu items drive the page by loading
 * javascript: URLs. A title that looks like an error switches baseUrl to fallbackUrl once, and
 * after that a bundled error page is shown.
 */
package it.qbit.televideo;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import it.qbit.televideo.util.AndroidUtils;
import it.qbit.televideo.util.FullscreenHelper;
import it.qbit.televideo.util.PlatformHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Televideo extends Activity implements TouchHandler.SwipeListener
{  
  /**
   * Created once in setupWebView and kept for the activity's life; later layout rebuilds only move
   * it into the new container.
   */
  WebView webView;
  /**
   * Looked up again on every setupWebView call, because setContentView replaces the whole view
   * tree.
   */
  FrameLayout webViewContainer;
  private TouchHandler touchHandler;
  SharedPreferences prefs;
  /**
   * Replaced by fallbackUrl after the first error title; once the two are equal, errors show the
   * local error page instead. shouldOverrideUrlLoading also checks it to decide which links stay
   * inside the WebView.
   */
  private String baseUrl = "https://www.teletext-mirror.example/tv/televideo/";
  private String fallbackUrl = "https://app-maker.example/app/televideo/web/";
  /**
   * Consumed by PageClient.onPageFinished, which clears history after the next completed load so
   * back navigation cannot land on the failed page.
   */
  boolean clearHistoryPending = false;
  /**
   * Counts successful "move" prompts since the last error page; the back key uses history only
   * when this exceeds 1.
   */
  int moveCount = 0;
  private AdController adController = null;
  WebView adWebView = null;
  /**
   * Comes from the start_page preference, then may be overridden by a shortcut's "page" extra or
   * saved state, and is kept current by "move" prompts.
   */
  Integer currentPage = 100;
  /**
   * Not reassigned in this class; it only fills the part after the dot in the load URL, e.g.
   * "#100.1".
   */
  Integer currentSubPage = 1;

  // Save screenshot of webview to a temporary file
  private void saveScreenshot(WebView v, String url, String filename) {

    // The bitmap takes the recorded picture's size, so it covers what capturePicture recorded
    // rather than the screen's pixel size.
    Picture picture = v.capturePicture();
    Bitmap b = Bitmap.createBitmap(picture.getWidth(),
        picture.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(b);
    picture.draw(c);

    // Any failure to open or write the file is swallowed, so callers cannot tell whether the file
    // was written.
    try {
      FileOutputStream fos = new FileOutputStream(filename);
      try {
        // Quality 90 on a 0-100 scale.
        b.compress(Bitmap.CompressFormat.JPEG, 90, fos);
      } finally {
        // Closing in finally releases the stream even when compress throws.
        fos.close();
      }
    } catch (Exception e) {
    }
  }

  private void createShortcut(String label, String href) {
    // Both branches below use this intent. Its "page" extra carries href, which onCreate parses
    // back into currentPage.
    Intent shortcutIntent = new Intent(this, Televideo.class);
    shortcutIntent.putExtra("page", href);
    shortcutIntent.setComponent(new ComponentName(getPackageName(), Televideo.class.getName()));
    shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

    // Before Android 8.0 a shortcut is requested through the launcher broadcast. From 8.0 on,
    // ShortcutManager asks the launcher to pin it.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

      Intent shortcutIntentSend = new Intent();
      shortcutIntentSend.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
      shortcutIntentSend.putExtra(Intent.EXTRA_SHORTCUT_NAME, label);
      shortcutIntentSend.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(this, R.drawable.icon));
      shortcutIntentSend.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

      sendBroadcast(shortcutIntentSend);

    } else {

      android.content.pm.ShortcutManager scm = this.getSystemService(android.content.pm.ShortcutManager.class);
      if (scm.isRequestPinShortcutSupported()) {

        // ShortcutInfo.Builder rejects an intent that has no action, so one is set only on this
        // path.
        shortcutIntent.setAction(Intent.ACTION_VIEW);

        // href doubles as the shortcut id, so two pins of the same page share one id.
        ShortcutInfo pinShortcutInfo =
            new ShortcutInfo.Builder(this, href).setShortLabel(label)
                                           .setLongLabel("Televideo " + label)
                                           .setIcon(Icon.createWithResource(this, R.drawable.icon))
                                           .setIntent(shortcutIntent)
                                           .build();

        scm.requestPinShortcut(pinShortcutInfo, null);

      } else {
        // Reached when the launcher cannot pin shortcuts; nothing is created.
        Toast.makeText(this, getResources().getString(R.string.shortcut_error), Toast.LENGTH_SHORT).show();
      }
    }

  }

  private float getScreenAspectRatio() {

    DisplayMetrics dm = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(dm);
    // Height over width in current orientation, e.g. 1920/1080 ≈ 1.78 in portrait and 1080/1920 ≈
    // 0.56 in landscape.
    return (float)dm.heightPixels/dm.widthPixels;

  }

  private String getScreenSize() {

    DisplayMetrics dm = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(dm);
    // Sent in the w-DisplaySize header, e.g. "1080x1920".
    return dm.widthPixels + "x" + dm.heightPixels;

  }

  private int getAppVersionCode() {

    // Stays -1 if the package cannot be found. The value goes into the user agent and the w-AppID
    // header.
    int code = -1;
    try {
      code = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA).versionCode;
    } catch (PackageManager.NameNotFoundException e) {
    }

    return code;

  }

  private int computeZoomPercent() {

    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    int height = display.getHeight();
    int width = display.getWidth();

    // Portrait scales against a 360 px width, e.g. 1080 wide gives 300.
    if (height > width) {
      return width * 100 / 360;  // Portrait
    } else {
      // Landscape scales against a 460 px height, with integer division. For 1280x720 this gives
      // 156, which is returned. For 640x360 it gives 78, so the width path is used: 177, capped to
      // 100. For 320x240, heightZoom is 52 and widthZoom is 88, so 88 is returned.
      int heightZoom = height * 100 / 460;
      if (heightZoom < 100) {
          int widthZoom = width * 100 / 360;
          return widthZoom <= 100 ? widthZoom : 100;
      } else
          return heightZoom;
    }

  }

  private void showShortcutDialog(String title, final String href) {

    // Create finestra di dialogo
    final EditText input = new EditText(this);
    // The dialog starts with the suggested label. Confirming passes the edited text as the label
    // and href unchanged; dismissing it creates nothing.
    input.setText(title);

    new AlertDialog.Builder(this)
        .setTitle(getResources().getString(R.string.shortcut_create))
        .setMessage(getResources().getString(R.string.shortcut_title)+" "+href).setView(input)
        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            createShortcut(input.getText().toString(), href);
          }
        }).show();

  }

  private void setupAdLayout() {

    String adMode = prefs.getString("ads", "");
    // Any earlier controller is destroyed first, so it does not outlive the layout it was built
    // for.
    if (adController != null) {
      adController.destroy();
      adController = null;
    }
    // Mode "admob" uses a native ad view, and "web" uses a second WebView loading baseUrl with
    // "?p=ads" and no cache. Other values, or shouldShowAds returning false, give the plain
    // layout. Every layout must contain R.id.webViewFrame, since setupWebView looks it up right
    // after this.
    if (shouldShowAds()) {
      if (adMode.equals("admob")) {
        setContentView(R.layout.main_ads_admob);
        adController = new AdController(R.id.adView, this);
        adController.load();
        return;
      } else if (adMode.equals("web")) {
        setContentView(R.layout.main_ads_web);
        adWebView = findViewById(R.id.adWebView);
        adWebView.getSettings().setJavaScriptEnabled(true);
        adWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        adWebView.loadUrl(baseUrl + "?p=ads");
        return;
      }
    }
    setContentView(R.layout.main);
  }

  private boolean shouldShowAds() {

    // The noads flag gives an ad-free week. The first check after it is set records the time and
    // returns false, and later checks return false while under a week has passed. Once the week is
    // over, or the clock has moved backwards (dt < 0), the flag is cleared and the aspect test
    // decides.
    if (prefs.getBoolean("noads", false)) {
      long t = new Date().getTime();
      long tLast = prefs.getLong("noads_lastclick", 0);
      if (tLast == 0) {
        prefs.edit().putLong("noads_lastclick", t).apply();
        return false;
      } else {
        long dt = t - tLast;
        if (dt < 0 || dt > DateUtils.WEEK_IN_MILLIS) {
          prefs.edit().putBoolean("noads", false).apply();
        } else {
          return false;
        }
      }
    }

    // Ads appear only on tall screens, e.g. 1920/1080 ≈ 1.78 passes while any landscape ratio
    // below 1 fails.
    return getScreenAspectRatio() > 1.3;
  }

  @Override
  public void onSwipeStop() {
  }

  @Override
  public void onSwipe(int direction) {

    // Codes 1 and 2 move between subpages and need swipe_sub; codes 3 and 4 move between pages and
    // need swipe_pag. Both default to false here. The called functions belong to the loaded page.
    switch (direction) {

      case 1:
        if (prefs.getBoolean("swipe_sub", false))
          webView.loadUrl("javascript:moveDown()");
        break;
      case 2:
        if (prefs.getBoolean("swipe_sub", false))
          webView.loadUrl("javascript:moveUp()");
        break;
      case 3:
        if (prefs.getBoolean("swipe_pag", false))
          webView.loadUrl("javascript:moveForward()");
        break;
      case 4:
        if (prefs.getBoolean("swipe_pag", false))
          webView.loadUrl("javascript:moveBackward()");
        break;
    }

  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    // Every touch reaches touchHandler first. Its result is ignored, so normal dispatch to the
    // WebView still happens.
    touchHandler.onTouchEvent(event);
    return super.dispatchTouchEvent(event);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    // Request code 0 is the preferences screen opened from the menu; the result code is ignored.
    // Fullscreen and keep-screen-on are reapplied, then the layout is rebuilt so ad and
    // orientation choices take effect.
    if (requestCode == 0) {
      WindowManager.LayoutParams attrs = getWindow().getAttributes();
      if (prefs.getBoolean("fullscreen", false)) {
        attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
      } else {
        attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
      }
      getWindow().setAttributes(attrs);
      AndroidUtils.setKeepScreenOn(this, prefs.getBoolean("keepscreenon", false));

      // A view that still has a parent cannot be added to another (addView throws), so it is
      // detached before setupWebView reattaches it.
      if (webView != null)
        webViewContainer.removeView(webView);

      setupWebView(null);
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    // Rebuilds the layout for the new configuration while keeping the same WebView and its loaded
    // page.
    if (webView != null)
      webViewContainer.removeView(webView);
    super.onConfigurationChanged(newConfig);
    setupWebView(null);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Preferences must be loaded first, since the window flags and start page below depend on
    // them.
    PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
    prefs = PreferenceManager.getDefaultSharedPreferences(this);

    if (prefs.getBoolean("fullscreen", false))
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

    AndroidUtils.setKeepScreenOn(this, prefs.getBoolean("keepscreenon", false));

    currentPage = Integer.valueOf(prefs.getString("start_page", "100"));

    // requestWindowFeature must run before any setContentView, which happens inside setupWebView
    // further down.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2)
      FullscreenHelper.setFullscreen(this);
    else
      this.requestWindowFeature(Window.FEATURE_NO_TITLE);

    // Check whether the activity was opened using a predefined shortcut
    Bundle extras = getIntent().getExtras();
    // A shortcut launch carries a "page" extra. If it is missing or not a number, parseInt throws,
    // the exception is caught and the start page stays.
    if (extras != null) {
      try {
        currentPage = Integer.parseInt(extras.getString("page"));
      } catch (Exception e) {
      }
    }

    setupWebView(savedInstanceState);

    // Created after the WebView; dispatchTouchEvent uses it for every touch.
    touchHandler = new TouchHandler(this, this);
  }

  // Options menu
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.menu_main, menu);
    return true;
  }

  @Override
  protected void onDestroy()
  {
    if (adController != null) {
      adController.destroy();
    }
    super.onDestroy();
  }

  // Handle menu and back buttons
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    Log.d("keydown", keyCode+"");

    if (keyCode == KeyEvent.KEYCODE_BACK) {
      // "auto" and "back" navigate history; "menu" opens the options menu; "exit" asks to quit.
      // Any other value consumes the key and does nothing.
      String backButton = prefs.getString("backbutton", "auto");
      if (backButton.equals("auto") || backButton.equals("back")) {
        // History is used only when the URL has a fragment and moveCount is over 1. With moveCount
        // at 0 or 1 the exit dialog appears even if history exists. moveCount is not lowered by
        // going back.
        if (webView.canGoBack() && webView.getUrl().contains("#") && moveCount > 1) {
          webView.goBack();
        } else {
          confirmExit();
        }
      } else if (backButton.equals("menu")) {
        openOptionsMenu();
      } else if (backButton.equals("exit")) {
        confirmExit();
      }
      return true;
    }

    return super.onKeyDown(keyCode, event);
  }

  // Handle menu clicks
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.menu_exit) {
      finish();
      return true;
    } else if (item.getItemId() == R.id.menu_help) {
      Intent i = new Intent(Intent.ACTION_VIEW);
      i.setData(Uri.parse("https://www.app-maker.example/?televideo"));
      startActivity(i);
      return true;
    } else if (item.getItemId() == R.id.menu_about) {
      try {
        AboutDialog.create(this).show();
      } catch (PackageManager.NameNotFoundException e) {
      }
      return true;
    } else if (item.getItemId() == R.id.menu_refresh) {
      // Refresh resets cache mode, empties the cache and history, then reloads the current URL.
      webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
      webView.clearCache(true);
      webView.clearHistory();
      webView.reload();
      return true;
    } else if (item.getItemId() == R.id.menu_save) {
      // Calls a page function; the prompt handler below receives the "save" and "share" messages.
      webView.loadUrl("javascript:saveImg()");
      return true;
    } else if (item.getItemId() == R.id.menu_share) {
      webView.loadUrl("javascript:saveImg('share')");
      return true;
    } else if (item.getItemId() == R.id.menu_addshortcut) {
      // For page 100 the label is the shortcut_page text followed by " 100", and href is "100".
      showShortcutDialog(getResources().getString(R.string.shortcut_page) + " " + currentPage,
          currentPage+"");
      return true;
    } else if (item.getItemId() == R.id.menu_pref) {
      // Request code 0 is what onActivityResult matches.
      startActivityForResult(new Intent(this, Preferences.class), 0);
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    if (adController != null) {
      adController.pause();
    }
    super.onPause();
    if (webView != null) {
      // pauseTimers acts on all WebViews in the process, so the ad WebView pauses too.
      webView.pauseTimers();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    if (adController != null) {
      adController.resume();
    }
    if (webView != null) {
      webView.resumeTimers();
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // The page goes in as a long; setupWebView reads it back with getLong only when it creates a
    // new WebView.
    webView.saveState(outState);
    outState.putLong("page", currentPage);
  }

  @Override
  protected void onStop() {
    // The current page is stored as a string in last_page only when the start_lastpage int
    // preference equals 1. commit writes it synchronously before the activity stops.
    if (prefs.getInt("start_lastpage", 0) == 1)
      prefs.edit().putString("last_page", ""+currentPage).commit();
    super.onStop();
  }

  @Override
  public void openOptionsMenu() {

    Configuration config = getResources().getConfiguration();
    // Screen size values rise from small to xlarge. On screens above large, the size is reported
    // as large only while super builds the menu, then the original value is restored.
    if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
         > Configuration.SCREENLAYOUT_SIZE_LARGE) {
      int originalScreenLayout = config.screenLayout;
      config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;  // Force to large
      super.openOptionsMenu();
      config.screenLayout = originalScreenLayout;
    } else {
      super.openOptionsMenu();
    }

  }

  private class ChromeClient extends WebChromeClient {

    // Load an HTML string into the given webview
    public void loadHtml(WebView view, String html) {
      try {
        // URL-encoding makes a space "+" and a literal "+" become "%2B". Replacing "+" with a
        // space then keeps both. For example "a b+c" becomes "a+b%2Bc", then "a b%2Bc".
        view.loadData(URLEncoder.encode(html, "utf-8").replaceAll("\\+", " "),
            "text/html", "utf-8");
      } catch (UnsupportedEncodingException e) {
        throw new RuntimeException("utf-8 encoding failed when loading String into WebView");
      }
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message,
        final JsResult result) {
      // The alert uses the app name as its title; OK confirms the result so the page script
      // continues.
      new AlertDialog.Builder(view.getContext())
      .setTitle(R.string.app_name).setMessage(message)
      .setPositiveButton(android.R.string.ok,
          new AlertDialog.OnClickListener() {
            public void onClick(DialogInterface dialog,
                int which) {
              result.confirm();
            }
          }).setCancelable(true).create().show();
      return true;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message,
        String defaultValue, final JsPromptResult result) {

      LayoutInflater li = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      li.inflate(R.layout.number_dialog, null);

      // The prompt message selects a command and defaultValue carries its argument. Handled
      // commands fall through to result.cancel, so the page's prompt returns null.
      if (message.equals("save")) {

        android.support.v4.content.ContextCompat.checkSelfPermission(Televideo.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // The name has one-second resolution, so two saves in the same second get the same file
        // name.
        String fileName = "televideo_" + DateFormat.format("yyMMddHHmmss", new Date()) + ".png";
        // The image URL is handed to AndroidUtils for download, and a toast is shown.
        // SaveImageTask below also fetches the same URL on a background thread.
        AndroidUtils.enqueueDownload(Televideo.this, defaultValue, fileName);
        Toast.makeText(Televideo.this, getText(R.string.msg_saving), Toast.LENGTH_SHORT).show();

        class SaveImageTask extends AsyncTask<String, Integer, File> {

          @Override
          protected File doInBackground(String... url) {
            String fileName = "televideo_" + DateFormat.format("yyMMddHHmmss", new Date()) + ".png";
            return AndroidUtils.downloadFile(url[0], fileName);
          }

          @Override
          protected void onPostExecute(File tmpFile) {
            // A null file means the download failed; nothing further is shown.
            if (tmpFile == null)
              return;

            AndroidUtils.scanMediaFile(Televideo.this, tmpFile.getAbsolutePath());

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {

              // Send notification
              Intent intent = new Intent(Intent.ACTION_VIEW);
              intent.setDataAndType(Uri.parse("file://" + tmpFile.getAbsolutePath()), "image/png");

              NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
              CharSequence tickerText = getText(R.string.notify_imagesaved);
              long tickerTime = System.currentTimeMillis();

              Context context = getApplicationContext();
              CharSequence contentTitle = getText(R.string.notify_imagesaved);
              CharSequence contentText = getText(R.string.notify_clickopen);
              PendingIntent contentIntent = PendingIntent.getActivity(Televideo.this, 0, intent, 0);

              NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
              mBuilder.setContentTitle(contentTitle);
              mBuilder.setContentText(contentText);
              mBuilder.setContentIntent(contentIntent);
              mBuilder.setSmallIcon(R.drawable.icon);

              Notification notification = mBuilder.build();

              // The notification id comes from the file's hash, so different files usually give
              // separate notifications.
              notificationManager.notify(tmpFile.hashCode(), notification);

            } else {

                // On Android 7.0 and later just display a simple message
                CharSequence contentText = getText(R.string.msg_filesavedto);
                Toast.makeText(Televideo.this, contentText + tmpFile.toString(), Toast.LENGTH_SHORT).show();
            }

          }

        }

        new SaveImageTask().execute(defaultValue);

      } else if (message.equals("share")) {

        // Downloads the image in the background, then offers it through an ACTION_SEND chooser.
        // Errors starting the chooser are swallowed.
        Toast.makeText(Televideo.this, getText(R.string.msg_saving), Toast.LENGTH_SHORT).show();

        class ShareImageTask extends AsyncTask<String, Integer, File> {

          @Override
          protected File doInBackground(String... url) {
            String fileName = "televideo_" + DateFormat.format("yyMMddHHmmss", new Date()) + ".png";
            return AndroidUtils.downloadFile(url[0], fileName);
          }

          @Override
          protected void onPostExecute(File filePath) {
            if (filePath == null)
              return;
            try {
              Intent sendIntent = new Intent(Intent.ACTION_SEND);
              sendIntent.setType("image/png");
              sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + filePath.getAbsolutePath()));
              startActivity(Intent.createChooser(sendIntent, "Share image using"));
            } catch (Exception e) {
            }
          }

        }

        new ShareImageTask().execute(defaultValue);

      } else if (message.equals("share2")) {

        // Captures the WebView into a single cache file that each call overwrites.
        File saveFile = new File(Televideo.this.getCacheDir().toString() + "/" + "televideo.jpg");
        saveScreenshot(webView, defaultValue, saveFile.toString());

        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        sendIntent.setType("image/jpeg");
        sendIntent.setData(Uri.parse(saveFile.toString()));
        sendIntent.putExtra(Intent.EXTRA_STREAM, saveFile.toString());
        startActivity(Intent.createChooser(sendIntent, "Share image using"));

        return true;

      } else if (message.equals("share3")) {

        File saveFile = new File(Televideo.this.getCacheDir().toString() + "/" + "televideo.jpg");
        saveScreenshot(webView, defaultValue, saveFile.toString());

        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("application/image");
        i.putExtra(Intent.EXTRA_EMAIL, new String[] { "developer@app-maker.example" });
        i.putExtra(Intent.EXTRA_SUBJECT, "Test Subject");
        i.putExtra(Intent.EXTRA_TEXT, "From My App");
        i.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///mnt/sdcard/Myimage.jpeg"));
        startActivity(Intent.createChooser(i, "Send mail..."));

        return true;
      } else if (message.equals("move")) {
        try {
          // defaultValue looks like "page.sub"; "103.2" sets currentPage to 103 and bumps
          // moveCount, while the subpage is dropped. Malformed input is ignored and leaves both
          // fields unchanged.
          String[] s = defaultValue.split("\\.");
          currentPage = Integer.parseInt(s[0]);
          moveCount++;
        } catch (Exception e) {
        }
      } else if (message.equals("menu")) {
        openOptionsMenu();
      } else if (message.equals("ads")) {
        // A new mode other than "refresh" is saved and the layout rebuilt, so setupAdLayout
        // applies it. Sending "refresh" or the current mode changes nothing.
        if (!defaultValue.equals("refresh")) {
          String adMode = prefs.getString("ads", "");
          if (!adMode.equals(defaultValue)) {
            prefs.edit().putString("ads", defaultValue).commit();
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                if (webView != null) {
                  webViewContainer.removeView(webView);
                  setupWebView(null);
                }
              }
            });
          }
        }
        if (defaultValue.equals("no")) {
        }
      } else {

        // Unknown messages open PromptDialog with the pending result, which that dialog must
        // complete.
        new PromptDialog(Televideo.this, message, result, defaultValue).show();

        return true;
      }

      result.cancel();
      return true;
    }

    @Override
    public void onReceivedTitle(final WebView view, String title) {  // Check error pages

      super.onReceivedTitle(view, title);

      // Any title that contains "404", "500" or "Error" as a substring counts as a failed load.
      if (title.contains("404") || title.contains("500") || title.contains("Error")) {

        clearHistoryPending = true;
        moveCount = 0;
        // Clears the failed page first. moveCount resets so the back key cannot navigate into it.
        view.loadUrl("about:blank");

        // Only the first failure switches to fallbackUrl, reusing the same fragment and headers as
        // the normal load. Once baseUrl equals fallbackUrl, the bundled error page is shown
        // instead.
        if (!baseUrl.equals(fallbackUrl)) {
          // Load fallback page
          baseUrl = fallbackUrl;
          clearHistoryPending = true;
          // Close main page
          webView.goBackOrForward(-2);
          webView.clearHistory();
          // Open fallback page
          Map<String, String> headers = new HashMap<String, String>();
          headers.put("w-AppID", "Televideo-" + getAppVersionCode());
          headers.put("w-Device", Build.MANUFACTURER + " " + Build.MODEL);
          headers.put("w-NoAds", prefs.getBoolean("noads", false) ? "true" : "false");
          headers.put("w-DisplaySize", getScreenSize());
          webView.loadUrl(baseUrl + "#" + currentPage + "." + currentSubPage, headers);
        } else {
          // Error page
          loadHtml(webView, AndroidUtils.readRawResource(Televideo.this, R.raw.error).replace("{url}", baseUrl));
        }
      }
    }
  }

  public void confirmExit() {

    // Exit finishes the activity, the menu button opens the options menu, and the help button
    // opens help_url in an external viewer.
    new AlertDialog.Builder(this)
    .setIcon(android.R.drawable.ic_dialog_alert)
    .setTitle(R.string.msg_exitconfirm)
    .setPositiveButton(R.string.menu_exit, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        finish();
      }
    })
    .setNegativeButton(R.string.menu_menu, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        openOptionsMenu();
      }
    })
    .setNeutralButton(R.string.menu_help, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        String url = Televideo.this.getResources().getText(R.string.help_url).toString();
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
      }
    })
    .show();

  }

  /**
   * Registered in setupWebView under the name "Android", so page script reaches it as
   * window.Android.
   */
  public class JsBridge {
    public JsBridge(Activity context) {
    }

    @JavascriptInterface
    public void saveImg(String url) {
    }

  }

  protected void setupWebView(Bundle savedInstanceState) {

    // Values other than these four leave the requested orientation unchanged.
    final String orientation = prefs.getString("orientation", "auto");
    if (orientation.equals("auto"))
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);  // Auto-rotate
    if (orientation.equals("user"))
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);  // User preference
    if (orientation.equals("portrait"))
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);  // Lock Portrait
    if (orientation.equals("landscape"))
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);  // Lock Landscape

    // Replaces the content view, so the container must be looked up again afterwards.
    setupAdLayout();

    webViewContainer = findViewById(R.id.webViewFrame);

    // The first call builds and loads the WebView. Later calls reuse it and only make the page
    // recompute its size.
    if (webView == null) {
      webView = new WebView(this);

      WebSettings webSettings = webView.getSettings();

      // Custom user agent and mixed content settings
      String userAgentString = webSettings.getUserAgentString();
      // Appends e.g. " AppID/Televideo-42 " to the default user agent; a failed version lookup
      // gives -1.
      userAgentString += " AppID/Televideo-" + getAppVersionCode() + " ";
      webSettings.setUserAgentString(userAgentString);
      // Compatibility mode lets the HTTPS page load some plain-HTTP resources on Android 5.0 and
      // later.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

      // Saved state is consulted only here, when a new WebView is created.
      if (savedInstanceState != null)
        currentPage = (int) savedInstanceState.getLong("page");

      webView.setBackgroundColor(Color.BLACK);
      webView.setWebViewClient(new PageClient(this));
      webView.setWebChromeClient(new ChromeClient());

      webView.getSettings().setJavaScriptEnabled(true);
      webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
      webView.addJavascriptInterface(new JsBridge(this), "Android");

      // loadUrl with extra headers exists from Android 2.2. Older versions load the URL without
      // them.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
        PlatformHelper.configureWebView(this, webView);
        // Open URL passing some custom headers
        webView.post(new Runnable() {
          public void run() {
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("w-AppID", "Televideo-" + getAppVersionCode());
            headers.put("w-Device", Build.MANUFACTURER + " " + Build.MODEL);
            headers.put("w-NoAds", prefs.getBoolean("noads", false) ? "true" : "false");
            headers.put("w-DisplaySize", getScreenSize());
            // For page 100 this loads baseUrl followed by "#100.1".
            webView.loadUrl(baseUrl + "#" + currentPage + "." + currentSubPage, headers);
          }
        });
      } else {
        webView.loadUrl(baseUrl + "#" + currentPage + "." + currentSubPage);
      }
    } else {
      // Force onResize to force HTML5 canvas size recomputing
      if (computeZoomPercent() < 100) {
        webView.reload();
      } else {
        webView.loadUrl("javascript:window.dispatchEvent(new Event('resize'))");
      }
    }

    // After setContentView the container is new, so the detached WebView is added here. A resize
    // event then follows so the page fits the new frame.
    if (webView.getParent() != webViewContainer) {
      webViewContainer.addView(webView);
      webView.loadUrl("javascript:window.dispatchEvent(new Event('resize'))");
    }
  }

  /**
   * Shows the loading indicator while pages load, replaces failed main loads with the bundled
   * error page, and keeps only baseUrl links in the WebView.
   */
  private class PageClient extends WebViewClient
  {
    LoadingIndicator loadingIndicator;
    Activity activity;

    public PageClient(Activity context)
    {
      activity = context;
      // The indicator is shown by onPageStarted and hidden by onPageFinished.
      loadingIndicator = new LoadingIndicator(context);
    }

    // Load an HTML string into the given webview
    public void loadHtml(WebView view, String html) {
      try {
        view.loadData(URLEncoder.encode(html, "utf-8").replaceAll("\\+", " "),
            "text/html", "utf-8");
      } catch (UnsupportedEncodingException e) {
        throw new RuntimeException("utf-8 encoding failed when loading String into WebView");
      }
    }

    // Handle page end
    @Override
    public void onPageFinished(WebView view, String url)
    {
      // Clears history only after a load completes, so entries from the error recovery in
      // onReceivedTitle are dropped.
      if (clearHistoryPending) {
        clearHistoryPending = false;
        webView.clearHistory();
      }
      loadingIndicator.hide();
      super.onPageFinished(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
      loadingIndicator.show(view);
      super.onPageStarted(view, url, favicon);
    }

    // Handle page loading errors (legacy)
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      // Older callback: the error page shows the failing URL.
      String content = AndroidUtils.readRawResource(activity, R.raw.error);
      content = content.replace("{url}", failingUrl);
      loadHtml(webView, content);
    }

    // Handle page loading errors
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onReceivedError (WebView view, WebResourceRequest req, WebResourceError rerr) {
      // Errors from subresources (images, ad frames) also land here; only the main frame's replace
      // the page.
      if (!req.isForMainFrame()) {
        return;
      }
      // The main-frame error page shows baseUrl.
      String content = AndroidUtils.readRawResource(activity, R.raw.error);
      // The local error page shows baseUrl, not the request URL.
      content = content.replace("{url}", baseUrl);
      loadHtml(webView, content);
    }

    @Override
    public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error)
    {
      // Cancelling refuses the certificate and stops the load; the error page then replaces it.
      handler.cancel();
      view.stopLoading();
      String content = AndroidUtils.readRawResource(activity, R.raw.error);
      content = content.replace("{url}", baseUrl);
      loadHtml(webView, content);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

      // Serve an empty favicon for favicon requests outside the main frame
      if (!request.isForMainFrame() && request.getUrl().getPath().equals("/favicon.ico")) {
        try {
          return new WebResourceResponse("image/png", null,
              new BufferedInputStream(view.getContext().getAssets().open("empty_favicon.ico")));
        } catch (IOException e) {
          e.printStackTrace();
        }
      }

      return null;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // Links containing baseUrl stay in the WebView, and all others open via ACTION_VIEW. Once
      // baseUrl has switched to fallbackUrl, links to the first address open externally.
      if (url.contains(baseUrl))
        return false;

      Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      startActivity(i);

      return true;
    }

  }

}
