/*
 * Hosts the clock's web page in a WebView, answering requests to clock.amni from bundled assets.
 * The page gets a JavaScript bridge named Amni to schedule, cancel and stop alarms, preview songs,
 * lock the screen and go to the background. Touches, keyboard edits and shakes call
 * RingService.poke, which together with focused lets the ringing service quiet itself while the
 * user is busy; shakes also reach the page as an amnishake event. RingService opens this activity
 * with kind and id extras, which url turns into query parameters, and its ringing flag joins
 * locked in keeping back from leaving.
 */
package com.renvovo.clock;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.window.OnBackInvokedDispatcher;

import java.util.TimeZone;

public class MainActivity extends Activity {
  WebView webView;
  long lastShake;
  /**
   * Written by bridge calls, which arrive on a WebView background thread, and read on the UI
   * thread by the back handlers.
   */
  volatile boolean locked;
  /**
   * Only touched on the UI thread: bridge calls post to it and onPause runs there.
   */
  MediaPlayer previewPlayer;

  /**
   * Does nothing when no preview is playing, so preview can call it before starting the next song.
   */
  void halt() {
    if (previewPlayer != null) {
      previewPlayer.stop();
      previewPlayer.release();
      previewPlayer = null;
    }
  }

  /**
   * Example: in a zone at UTC+5:30 the offset is 19,800,000 ms, giving tz=330, and with kind ring
   * and id 3 the URL ends in &ring=3. The division truncates, and the offset is the one in force
   * now, daylight saving included.
   */
  String url(Intent intent) {
    String kind = intent == null ? null : intent.getStringExtra("kind");
    // The page gets the zone's current UTC offset in minutes.
    return "https://clock.amni/index.html?tz="
        + (TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60_000)
        + (kind == null ? "" : "&" + kind + "=" + intent.getIntExtra("id", 0));
  }

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    // Shown over the lock screen, turning the screen on.
    setShowWhenLocked(true);
    setTurnScreenOn(true);

    webView = new WebView(this) {
      @Override
      public InputConnection onCreateInputConnection(EditorInfo info) {
        // Any IME edit counts as interaction for the alarm volume ramp.
        InputConnection connection = super.onCreateInputConnection(info);
        // Views that take no text input get no connection, so there is nothing to wrap.
        if (connection == null) return null;
        return new InputConnectionWrapper(connection, false) {
          @Override
          public boolean commitText(CharSequence text, int newCursorPosition) {
            RingService.poke();
            return super.commitText(text, newCursorPosition);
          }
          @Override
          public boolean setComposingText(CharSequence text, int newCursorPosition) {
            RingService.poke();
            return super.setComposingText(text, newCursorPosition);
          }
          @Override
          public boolean deleteSurroundingText(int before, int after) {
            RingService.poke();
            return super.deleteSurroundingText(before, after);
          }
          @Override
          public boolean sendKeyEvent(KeyEvent event) {
            RingService.poke();
            return super.sendKeyEvent(event);
          }
        };
      }
    };
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setDomStorageEnabled(true);
    // Lets page audio play without a tap, as when the activity is opened by a ringing alarm.
    webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
    webView.addJavascriptInterface(new Bridge(), "Amni");
    webView.setWebViewClient(new WebViewClient() {
      // Serves the bundled web assets under a real https origin.
      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Returning null lets WebView fetch any other host itself.
        if (!"clock.amni".equals(request.getUrl().getHost())) return null;
        // The leading slash is dropped, so /index.html is read from assets as web/index.html; an
        // unknown extension is served as text/html.
        String path = request.getUrl().getPath().substring(1);
        String type = path.endsWith(".wasm") ? "application/wasm"
            : path.endsWith(".js") ? "text/javascript" : path.endsWith(".css") ? "text/css" : "text/html";
        try {
          return new WebResourceResponse(type, "utf-8", getAssets().open("web/" + path));
        } catch (Exception missing) {
          return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found", null, null);
        }
      }
    });
    setContentView(webView);
    // From Android 13 on, back goes through this callback, which sends the task to the background
    // instead of finishing; older versions use onBackPressed below.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
      getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
          OnBackInvokedDispatcher.PRIORITY_DEFAULT, () -> { if (!locked && !RingService.ringing) moveTaskToBack(true); });
    webView.loadUrl(url(getIntent()));
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    // Only an intent carrying kind reloads the page, so a plain relaunch keeps the page's current
    // state.
    if (intent.getStringExtra("kind") != null) webView.loadUrl(url(intent));
  }

  @Override
  public void onBackPressed() {
    if (!locked && !RingService.ringing) super.onBackPressed();
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    // Every touch is interaction for the ramp.
    RingService.poke();
    return super.dispatchTouchEvent(event);
  }

  SensorEventListener shake = new SensorEventListener() {
    @Override
    public void onSensorChanged(SensorEvent event) {
      float x = event.values[0], y = event.values[1], z = event.values[2];
      long now = System.currentTimeMillis();
      // Strong means an acceleration magnitude of at least 2.2 g: lying still gives about 1.0 g,
      // while 25 m/s² gives about 2.55 g.
      boolean strong = !(Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH < 2.2);
      // At least 270ms between counted shakes.
      if (strong && now - lastShake >= 270) {
        // A strong reading that comes too early leaves lastShake alone, so the 270ms counts from
        // the last counted shake.
        lastShake = now;
        RingService.poke();
        // Listeners registered without a Handler are called on the main thread, where
        // evaluateJavascript must run.
        webView.evaluateJavascript("document.body.dispatchEvent(new Event('amnishake'))", null);
      }
    }
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}
  };

  @Override
  protected void onResume() {
    super.onResume();
    // The service treats touches as engagement only while this flag is set.
    RingService.focused = true;
    SensorManager manager = getSystemService(SensorManager.class);
    Sensor accelerometer = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    if (accelerometer != null)
      manager.registerListener(shake, accelerometer, SensorManager.SENSOR_DELAY_GAME);
  }

  @Override
  protected void onPause() {
    super.onPause();
    RingService.focused = false;
    // Leaving the foreground stops shake detection and any song preview.
    getSystemService(SensorManager.class).unregisterListener(shake);
    halt();
  }

  public class Bridge {
    @JavascriptInterface
    public void schedule(String id, String at, String kind, String song, String ramp, String vib) {
      // Double.parseDouble accepts a JavaScript number's text, fraction or exponent included, and
      // the cast truncates it to whole millis. Joining ramp and vib with "|" makes the stored
      // record five fields long.
      AlarmReceiver.schedule(MainActivity.this, Integer.parseInt(id), (long) Double.parseDouble(at), kind, song, ramp + "|" + vib);
    }

    @JavascriptInterface
    public void cancel(String id) {
      AlarmReceiver.cancel(MainActivity.this, Integer.parseInt(id));
    }

    @JavascriptInterface
    public void stop() {
      // Ends RingService, whose onDestroy stops the sound, vibration and wake lock.
      stopService(new Intent(MainActivity.this, RingService.class));
    }

    @JavascriptInterface
    public void preview(String song) {
      runOnUiThread(() -> {
        halt();
        // USAGE_MEDIA plays the preview on the media stream, not the alarm stream.
        previewPlayer = RingService.player(MainActivity.this, song, AudioAttributes.USAGE_MEDIA);
        if (previewPlayer != null) previewPlayer.start();
      });
    }

    @JavascriptInterface
    public void unpreview() {
      runOnUiThread(MainActivity.this::halt);
    }

    @JavascriptInterface
    public void lock(String state) {
      // While locked, the screen stays on and back is ignored.
      locked = "1".equals(state);
      // Window flags must be changed on the UI thread, while this method runs on a bridge thread.
      runOnUiThread(() -> {
        if (locked) getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      });
    }

    @JavascriptInterface
    public void close() {
      runOnUiThread(() -> moveTaskToBack(true));
    }
  }
}
