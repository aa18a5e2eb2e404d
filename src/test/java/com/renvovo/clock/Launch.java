/*
 * Gives ClockTest and the start test two helpers. launch builds MainActivity from the package's
 * launch intent with the given extras merged in and takes it through setup. serve sends a bare GET
 * for a URL straight to the WebView's client and returns its answer.
 */
package com.renvovo.clock;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: launches MainActivity as the launcher does (with the kind and id extras RingService sends,
 * when given as -Dkind and -Did) and prints the URL its WebView loaded and what its WebViewClient serves for it.
 * Run it with mvn -B test -Dtest=Launch; surefire's default pattern leaves it out of mvn test.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
  static ActivityController<MainActivity> launch(Intent extras) throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    // The launch intent carries the same action and category the launcher uses, with the extras
    // merged on top.
    Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).putExtras(extras);
    // setup takes the activity through create, start and resume, so the WebView has loaded its URL
    // by the time this returns.
    return Robolectric.buildActivity(MainActivity.class, intent).setup();
  }

  static WebResourceResponse serve(MainActivity activity, String url) {
    Uri uri = Uri.parse(url);
    // Only the URL varies between requests, so whatever the client answers depends on the URL
    // alone.
    return shadowOf(activity.webView).getWebViewClient().shouldInterceptRequest(activity.webView, new WebResourceRequest() {
      public Uri getUrl() { return uri; }
      public boolean isForMainFrame() { return true; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    });
  }

  @Test
  public void start() throws Exception {
    Intent extras = new Intent();
    // id falls back to 0 when only kind is given; a non-numeric id makes parseInt throw.
    if (System.getProperty("kind") != null)
      extras.putExtra("kind", System.getProperty("kind")).putExtra("id", Integer.parseInt(System.getProperty("id", "0")));
    MainActivity activity = launch(extras).get();
    String url = shadowOf(activity.webView).getLastLoadedUrl();
    // Serving the URL the WebView loaded shows whether the page's own first request is answered.
    WebResourceResponse page = serve(activity, url);
    System.out.println(url);
    // A response made without a status leaves it 0, which WebView serves as 200.
    System.out.println("served: " + (page.getStatusCode() == 0 ? 200 : page.getStatusCode()) + " " + page.getMimeType() + ", "
        + (page.getData() == null ? 0 : page.getData().readAllBytes().length) + " bytes");
  }
}
