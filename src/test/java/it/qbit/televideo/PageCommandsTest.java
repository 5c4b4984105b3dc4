/*
 * Robolectric tests of the commands the page sends through prompt() and of the web view client
 * hooks: move, menu, save, share, ordinary prompts and alerts, error titles, load errors, outside
 * links, favicons and the loading spinner. A local HTTP server serves fixed bytes so save and
 * share download real data, and AsyncTask work runs inline so it ends before the asserts.
 */
package it.qbit.televideo;

import static it.qbit.televideo.LaunchTest.BASE;
import static it.qbit.televideo.LaunchTest.launch;
import static it.qbit.televideo.LaunchTest.loaded;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PageCommandsTest {
  /**
   * Bytes the local server returns; saved and shared files are compared against them.
   */
  static final byte[] IMAGE = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
  Televideo activity;
  ShadowWebView page;
  HttpServer server;
  String imageUrl;
  /**
   * Set by a JsResult receiver once the page's dialog has been answered.
   */
  boolean answered;

  @Before
  public void setUp() throws Exception {
    activity = launch(null);
    page = shadowOf(activity.webView);
    // Port 0 lets the system pick a free port, read back into imageUrl.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/img.png", exchange -> {
      exchange.sendResponseHeaders(200, IMAGE.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(IMAGE);
      }
    });
    server.start();
    imageUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/img.png";
    // Runs AsyncTask work on the calling thread, so downloads have finished when prompt returns.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
  }

  @After
  public void tearDown() {
    // Stops at once, with no grace period for open exchanges.
    server.stop(0);
  }

  /**
   * Sends the message as command and the value as its argument; the client must return true, and
   * posted main-looper work is drained before returning.
   */
  JsPromptResult prompt(String message, String value) {
    JsPromptResult result = new JsPromptResult(r -> answered = true);
    assertTrue(page.getWebChromeClient().onJsPrompt(activity.webView, BASE, message, value, result));
    shadowOf(Looper.getMainLooper()).idle();
    return result;
  }

  /**
   * Sharing goes through a chooser; this checks the outer intent and returns the wrapped one.
   */
  Intent chosen() {
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
  }

  @Test
  public void moveSetsThePageAndCountsOnlyWellFormedMoves() {
    // move takes page.subpage and keeps the page: "105.2" gives page 105 and one counted move,
    // while a malformed value changes neither.
    prompt("move", "105.2");
    assertEquals(105, (int) activity.currentPage);
    assertEquals(1, activity.moveCount);
    prompt("move", "abc");
    assertEquals(105, (int) activity.currentPage);
    assertEquals(1, activity.moveCount);
  }

  @Test
  public void menuOpensTheOptionsMenu() {
    prompt("menu", "");
    // The page's menu command opens the full options menu of eight items.
    assertEquals(8, shadowOf(activity).getOptionsMenu().size());
  }

  @Test
  public void saveEnqueuesDownloadsScansAndTellsWhere() throws Exception {
    // Checked below: a DownloadManager request into the app's pictures folder, and a copy in the
    // public downloads folder that is scanned, named televideo_ plus a yyMMddHHmmss stamp plus
    // .png, and announced by toast.
    prompt("save", imageUrl);
    DownloadManager downloads = activity.getSystemService(DownloadManager.class);
    assertEquals(1, shadowOf(downloads).getRequestCount());
    Uri destination = shadowOf(shadowOf(downloads).getRequest(0)).getDestination();
    assertTrue(destination.getPath().startsWith(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getPath()));

    File saved = new File(ShadowMediaScannerConnection.getSavedPaths().iterator().next());
    assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), saved.getParentFile());
    assertArrayEquals(IMAGE, Files.readAllBytes(saved.toPath()));
    // Cuts out the stamp between prefix and suffix: televideo_ followed by 12 digits and .png
    // leaves the 12 digits.
    String stamp = saved.getName().substring("televideo_".length(), saved.getName().length() - ".png".length());
    // HH is the 24-hour hour; a 12-hour hh would put an afternoon save twelve hours off and fail
    // the one-minute bound.
    long age = System.currentTimeMillis() - new SimpleDateFormat("yyMMddHHmmss").parse(stamp).getTime();
    assertTrue("a 24-hour time stamp", Math.abs(age) < 60000);
    assertEquals(activity.getText(R.string.msg_filesavedto) + saved.toString(), ShadowToast.getTextOfLatestToast());

    // A data: URL enqueues no download, so the count stays at 1.
    prompt("save", "data:image/png;base64,AAAA");
    assertEquals(1, shadowOf(downloads).getRequestCount());
  }

  @Test
  public void shareDownloadsAndOffersTheFile() throws Exception {
    prompt("share", imageUrl);
    Intent send = chosen();
    assertEquals(Intent.ACTION_SEND, send.getAction());
    Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
    // The shared stream must point at a file holding the server's bytes.
    assertArrayEquals(IMAGE, Files.readAllBytes(new File(stream.getPath()).toPath()));
  }

  @Test
  public void otherMessagesAskThroughPromptDialog() {
    // Any other message is a real page prompt: a PromptDialog with the value filled in, and no
    // answer until a button is pressed.
    JsPromptResult result = prompt("Page number?", "100");
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertFalse(answered);
    assertEquals("Page number?", shadowOf(dialog).getMessage());
    EditText input = (EditText) shadowOf(dialog).getView();
    assertEquals("100", input.getText().toString());
    input.setText("512");
    click(dialog, AlertDialog.BUTTON_POSITIVE);
    assertTrue(answered && result.getResult());
    assertEquals("512", result.getStringResult());

    // Cancel and the back key must each cancel the result.
    result = prompt("Page number?", "100");
    click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
    assertTrue(shadowOf(result).wasCancelled());
    result = prompt("Page number?", "100");
    ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
    // The cancel listener runs through a posted message, so the looper is idled before checking.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(shadowOf(result).wasCancelled());
  }

  /**
   * Button clicks reach their listener through a posted message, so the main looper is drained
   * after the click.
   */
  static void click(AlertDialog dialog, int button) {
    dialog.getButton(button).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void alertShowsTheMessageAndConfirms() {
    JsResult result = new JsResult(r -> answered = true);
    // onJsAlert must return true to take the alert, and OK confirms it.
    assertTrue(page.getWebChromeClient().onJsAlert(activity.webView, BASE, "Hello", result));
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Hello", shadowOf(dialog).getMessage());
    click(dialog, AlertDialog.BUTTON_POSITIVE);
    assertTrue(answered && result.getResult());
  }

  @Test
  public void errorTitlesSwitchToTheFallbackOnceThenShowTheErrorPage() {
    // Headers of the first load, which the fallback load must repeat.
    Map<String, String> headers = page.getLastAdditionalHttpHeaders();
    // An error title makes the page reload from the fallback base with the same page; a second
    // error title gives up and shows the error page naming the fallback.
    page.getWebChromeClient().onReceivedTitle(activity.webView, "404 Not Found");
    String fallback = "https://app-maker.example/app/televideo/web/";
    assertEquals(fallback + "#100.1", loaded(activity));
    assertEquals(headers, page.getLastAdditionalHttpHeaders());

    page.getWebChromeClient().onReceivedTitle(activity.webView, "Error");
    // The error page is loaded as encoded data, so it is decoded before searching.
    String html = Uri.decode(page.getLastLoadData().data);
    assertTrue(html.contains("could not be loaded: " + fallback));
  }

  @Test
  public void loadErrorsShowTheErrorPage() {
    WebViewClient client = page.getWebViewClient();
    // Errors of sub-resources are ignored; only a main-frame error shows the error page.
    client.onReceivedError(activity.webView, request("https://ads.example/banner.png", false), null);
    assertNull(page.getLastLoadData());
    client.onReceivedError(activity.webView, request(BASE, true), null);
    assertTrue(Uri.decode(page.getLastLoadData().data).contains("could not be loaded: " + BASE));

    // The older callback with an error code also shows the error page, naming its failing URL.
    client.onReceivedError(activity.webView, -2, "host lookup", "https://broken.example/");
    assertTrue(Uri.decode(page.getLastLoadData().data).contains("https://broken.example/"));

    // A one-element array lets the anonymous handler record the cancel.
    boolean[] cancelled = {false};
    // An SSL error must cancel the load and show the error page naming the base URL.
    client.onReceivedSslError(activity.webView, new android.webkit.SslErrorHandler() {
      @Override
      public void cancel() {
        cancelled[0] = true;
      }
    }, null);
    assertTrue(cancelled[0]);
    assertTrue(Uri.decode(page.getLastLoadData().data).contains(BASE));
  }

  @Test
  public void outsideLinksOpenElsewhereAndFaviconsComeFromAssets() throws Exception {
    WebViewClient client = page.getWebViewClient();
    // Links under the base stay in the web view; others return true and open as a VIEW intent.
    assertFalse(client.shouldOverrideUrlLoading(activity.webView, BASE + "#200.1"));
    assertTrue(client.shouldOverrideUrlLoading(activity.webView, "https://news.example/"));
    MenuTest.assertViewed(activity, "https://news.example/");

    // A sub-resource favicon is answered from the empty_favicon.ico asset; for the main frame null
    // is returned, leaving the load to the web view.
    byte[] icon = client.shouldInterceptRequest(activity.webView, request("https://www.teletext-mirror.example/favicon.ico", false)).getData().readAllBytes();
    assertArrayEquals(activity.getAssets().open("empty_favicon.ico").readAllBytes(), icon);
    assertNull(client.shouldInterceptRequest(activity.webView, request("https://www.teletext-mirror.example/favicon.ico", true)));
  }

  @Test
  public void spinnerShowsWhileThePageLoads() {
    WebViewClient client = page.getWebViewClient();
    // The spinner must join the web view's frame while a page loads and leave it when loading
    // ends.
    client.onPageStarted(activity.webView, BASE, null);
    android.view.ViewGroup frame = activity.findViewById(R.id.webViewFrame);
    assertNotNull(spinner(frame));
    client.onPageFinished(activity.webView, BASE);
    assertNull(spinner(frame));
  }

  /**
   * First ProgressBar child of the frame, or null when there is none.
   */
  static ProgressBar spinner(android.view.ViewGroup frame) {
    for (int i = 0; i < frame.getChildCount(); i++)
      if (frame.getChildAt(i) instanceof ProgressBar)
        return (ProgressBar) frame.getChildAt(i);
    return null;
  }

  /**
   * Only the URL and the main-frame flag vary; the other fields are fixed GET defaults.
   */
  static WebResourceRequest request(String url, boolean mainFrame) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return mainFrame; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }
}
