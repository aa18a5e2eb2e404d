/*
 * Sounds an alarm as a foreground service. Each start posts a high-importance alarm notification
 * with a full-screen intent to MainActivity, takes a wake lock and tries to open the activity. For
 * kind ring it also starts a looping player and a 500ms tick that sets volume and vibration, while
 * other kinds vibrate once. The static fields are shared with MainActivity: focused and touched,
 * set through poke, mark the user as engaged, and ringing holds back the back button. Stopping the
 * service, from the bridge or the 45-minute timer, releases everything in onDestroy.
 */
package com.renvovo.clock;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;

public class RingService extends Service {
  static volatile boolean focused;
  /**
   * Holds elapsedRealtime millis, which ignore wall-clock changes and match the clock that tick
   * compares against.
   */
  static volatile long touched;
  static volatile boolean ringing;

  static void poke() {
    touched = SystemClock.elapsedRealtime();
  }
  Handler handler = new Handler(Looper.getMainLooper());
  MediaPlayer mediaPlayer;
  PowerManager.WakeLock wakeLock;
  int ramp;
  long startTime;
  /**
   * Starts at the ramp's floor of 0.17, so the first tick does not jump.
   */
  float volume = 0.17f;
  boolean vibrateOnRing = true;
  boolean buzzing;

  /**
   * Tracks the last state so the vibrator is only called on a change; the waveform repeats from
   * index 0, giving 700ms on and 700ms off.
   */
  void buzz(boolean on) {
    if (on == buzzing) return;
    buzzing = on;
    Vibrator vibrator = getSystemService(Vibrator.class);
    if (on) {
      vibrator.vibrate(VibrationEffect.createWaveform(new long[] {0, 700, 700}, 0),
          new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
    } else {
      vibrator.cancel();
    }
  }

  Runnable tick = new Runnable() {
    @Override
    public void run() {
      AudioManager audio = getSystemService(AudioManager.class);
      // The alarm stream is forced to its maximum each tick, so the player's own volume alone sets
      // loudness.
      audio.setStreamVolume(AudioManager.STREAM_ALARM, audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
      long now = SystemClock.elapsedRealtime();
      // Recent interaction with the visible app quiets the alarm.
      boolean engaged = focused && now - touched < 21_000;
      // Example with ramp 30: after 15 seconds eased is 0.17 + 15000/30000 = 0.67, and it reaches
      // 1.0 after about 25 seconds. Ramp 0 targets full volume from the start, though the step
      // limit below still applies.
      float eased = ramp > 0 ? Math.min(1.0f, 0.17f + (now - startTime) / (ramp * 1000.0f)) : 1.0f;
      // Example: from 1.0 with the user engaged, volume goes 0.65, 0.30, 0.07 over three ticks,
      // and climbing back to 1.0 takes 14 ticks, about 7 seconds.
      float target = engaged ? 0.07f : eased;
      // Volume rises by at most 0.07 and falls by at most 0.35 per tick.
      volume += Math.max(-0.35f, Math.min(0.07f, target - volume));
      if (mediaPlayer != null) mediaPlayer.setVolume(volume, volume);
      buzz(!engaged && vibrateOnRing);
      handler.postDelayed(this, 500);
    }
  };

  /**
   * Returns a prepared looping player for assets/songs/<song>.ogg. If the asset is missing or any
   * step fails, it releases the player and returns null; usage picks the stream.
   */
  static MediaPlayer player(Context context, String song, int usage) {
    MediaPlayer player = new MediaPlayer();
    try (AssetFileDescriptor clip = context.getAssets().openFd("songs/" + song + ".ogg")) {
      player.setDataSource(clip.getFileDescriptor(), clip.getStartOffset(), clip.getLength());
      player.setAudioAttributes(new AudioAttributes.Builder().setUsage(usage)
          .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
      player.setLooping(true);
      player.prepare();
      return player;
    } catch (Exception broken) {
      player.release();
      return null;
    }
  }

  /**
   * Last resort: the system's default alarm sound, or null if even that cannot be prepared.
   */
  MediaPlayer fallback() {
    MediaPlayer backup = new MediaPlayer();
    try {
      backup.setDataSource(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
      backup.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
      backup.setLooping(true);
      backup.prepare();
      return backup;
    } catch (Exception broken) {
      backup.release();
      return null;
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A START_STICKY service restarted by the system receives a null intent, and that case stops
    // instead of ringing with no extras.
    if (intent == null || "stop".equals(intent.getAction())) {
      stopSelf();
      return START_NOT_STICKY;
    }
    String kind = intent.getStringExtra("kind");
    String song = intent.getStringExtra("song");
    int id = intent.getIntExtra("id", 0);
    boolean ring = "ring".equals(kind);

    NotificationManager manager = getSystemService(NotificationManager.class);
    // The player makes the sound, so the channel is silent from its creation on.
    NotificationChannel silent = new NotificationChannel("ring", "Alarms", NotificationManager.IMPORTANCE_HIGH);
    silent.setSound(null, null);
    manager.createNotificationChannel(silent);

    Intent show = new Intent(this, MainActivity.class).putExtra("kind", kind).putExtra("id", id).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // FLAG_UPDATE_CURRENT makes a later start replace the kind and id extras.
    PendingIntent showPending = PendingIntent.getActivity(this, 7, show,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    startForeground(1, new Notification.Builder(this, "ring")
        .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
        .setContentTitle(ring ? "Wake up!" : "Are you awake?")
        .setContentText(ring ? "Finish your wake-up tasks to stop the alarm" : "Tap to confirm you are up")
        .setCategory(Notification.CATEGORY_ALARM)
        .setOngoing(true)
        .setFullScreenIntent(showPending, true)
        .setContentIntent(showPending)
        .build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);

    if (wakeLock == null) {
      wakeLock = getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "amniclock:ring");
      // Held for at most one hour, a ceiling past the 45-minute give-up.
      wakeLock.acquire(3_600_000);
    }

    // A second ring start while one is playing keeps the running sound, ramp and timers; only the
    // notification and activity are refreshed.
    if (ring && mediaPlayer == null) {
      ramp = intent.getIntExtra("ramp", 30);
      vibrateOnRing = intent.getBooleanExtra("vib", true);
      startTime = SystemClock.elapsedRealtime();
      // Sets touched exactly 21s back, so the alarm starts unengaged even when the app is focused.
      touched = startTime - 21_000;
      mediaPlayer = player(this, song, AudioAttributes.USAGE_ALARM);
      // Falls back from the chosen song to boss_ember, then to the system alarm; if none works,
      // only vibration and the notification remain.
      if (mediaPlayer == null) mediaPlayer = player(this, "boss_ember", AudioAttributes.USAGE_ALARM);
      if (mediaPlayer == null) mediaPlayer = fallback();
      if (mediaPlayer != null) {
        mediaPlayer.setVolume(volume, volume);
        mediaPlayer.start();
      }
      buzz(vibrateOnRing);
      handler.post(tick);
      // Give up after 45 minutes.
      handler.postDelayed(this::stopSelf, 2_700_000);
    }
    // Non-ring kinds get one short, non-repeating pattern: 300ms on, 300ms off, 300ms on.
    if (!ring && intent.getBooleanExtra("vib", true)) {
      getSystemService(Vibrator.class).vibrate(VibrationEffect.createWaveform(
          new long[] {0, 300, 300, 300}, -1));
    }
    ringing = true;
    try {
      startActivity(show);
    } catch (Exception blocked) {
      // Background starts may be blocked; the full-screen notification is already there.
    }
    return START_STICKY;
  }

  @Override
  public void onDestroy() {
    ringing = false;
    handler.removeCallbacksAndMessages(null);
    if (mediaPlayer != null) {
      mediaPlayer.stop();
      mediaPlayer.release();
      mediaPlayer = null;
    }
    // Cancels both the repeating buzz and the one-shot pattern.
    getSystemService(Vibrator.class).cancel();
    if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
