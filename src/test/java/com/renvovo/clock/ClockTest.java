/*
 * Drives the clock app under Robolectric: the page's JavaScript bridge, alarms fired through the
 * AlarmManager PendingIntent into AlarmReceiver and then RingService, the volume ramp, vibration,
 * shake counting and restoring alarms after boot. Each test uses per-instance fields plus the
 * static RingService flags reset in setUp. It advances simulated time on the main looper with idle
 * so posted and scheduled work actually runs. Alarms are checked both through the stored
 * preference string under "a" plus the id and through the AlarmManager shadow.
 */
package com.renvovo.clock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.view.WindowManager;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class ClockTest {
  /**
   * Each test gets a new instance, so these fields come from that test's own application.
   */
  Application app = RuntimeEnvironment.getApplication();
  AlarmManager alarms = app.getSystemService(AlarmManager.class);
  ShadowVibrator vibrator = shadowOf(app.getSystemService(Vibrator.class));
  /**
   * This sensor reaches listeners only after setUp adds it to the SensorManager shadow.
   */
  Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
  /**
   * Wall time taken in setUp, used as the base for every trigger time the tests schedule.
   */
  long now;

  @Before
  public void setUp() {
    // These RingService flags are statics that outlive a test, so they are cleared before each
    // one.
    RingService.ringing = false;
    RingService.focused = false;
    // Every media source reports a one-hour length and no preparation delay, so players can play
    // without real audio data.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
    shadowOf(app.getSystemService(SensorManager.class)).addSensor(accelerometer);
    now = System.currentTimeMillis();
  }

  /**
   * Runs main-looper tasks due within ms of simulated time; idle(0) runs only what is already due,
   * which delivers pending broadcasts and posted steps.
   */
  static void idle(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  /**
   * Returns null once the alarm is canceled or has fired; alarm 5 is kept under "a5".
   */
  String stored(int id) {
    return AlarmReceiver.prefs(app).getString("a" + id, null);
  }

  /**
   * The object the activity exposed to its WebView as "Amni", so these calls are the ones the
   * page's script makes.
   */
  MainActivity.Bridge amni(MainActivity activity) {
    return (MainActivity.Bridge) shadowOf(activity.webView).getJavascriptInterface("Amni");
  }

  /** Fires the next alarm clock through its PendingIntent; returns what the receiver started. */
  Intent fireNext() throws Exception {
    // getNextScheduledAlarm also removes the alarm from the shadow's list, so a second call fires
    // the next one.
    shadowOf(alarms).getNextScheduledAlarm().operation.send();
    // Lets the receiver run before the service it started is read.
    idle(0);
    return shadowOf(app).getNextStartedService();
  }

  /**
   * Delivers one start command with flags 0 and start id 1, as a single startService would.
   */
  ServiceController<RingService> ring(Intent start) {
    return Robolectric.buildService(RingService.class, start).create().startCommand(0, 1);
  }

  ServiceController<RingService> ring(String kind, int ramp) {
    return ring(new Intent(app, RingService.class)
        .putExtra("id", 3).putExtra("kind", kind).putExtra("song", "boss_ember").putExtra("ramp", ramp));
  }

  /**
   * All force sits on the y axis, so strength is the whole magnitude of the reading.
   */
  void shake(MainActivity activity, float strength) {
    shadowOf(activity.getSystemService(SensorManager.class)).sendSensorEventToListeners(
        SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {0, strength, 0}).build());
  }

  @Test
  public void opensThePageServedFromAssets() throws Exception {
    ActivityController<MainActivity> launched = Launch.launch(new Intent());
    MainActivity activity = launched.get();
    // tz is the default zone's offset from UTC in minutes at now, for example 120 for an offset of
    // 7,200,000 ms.
    String url = "https://clock.amni/index.html?tz=" + TimeZone.getDefault().getOffset(now) / 60_000;
    assertEquals(url, shadowOf(activity.webView).getLastLoadedUrl());
    assertEquals("text/html", Launch.serve(activity, url).getMimeType());
    assertEquals(404, Launch.serve(activity, "https://clock.amni/missing.js").getStatusCode());
    // A new intent for ring 3 reloads the same page with ring=3 appended.
    launched.newIntent(new Intent().putExtra("kind", "ring").putExtra("id", 3));
    assertEquals(url + "&ring=3", shadowOf(activity.webView).getLastLoadedUrl());
  }

  @Test
  public void pageSchedulesAndCancels() throws Exception {
    MainActivity.Bridge amni = amni(Launch.launch(new Intent()).get());
    // Every argument arrives as a string, as from JavaScript, and the stored value keeps the
    // fields after the id joined by pipes.
    amni.schedule("5", String.valueOf(now + 3_600_000), "ring", "dawn_bell", "60", "0");
    assertEquals((now + 3_600_000) + "|ring|dawn_bell|60|0", stored(5));
    // getNextAlarmClock only sees alarms set as alarm clocks, so this checks that type as well as
    // the time.
    assertEquals(now + 3_600_000, alarms.getNextAlarmClock().getTriggerTime());
    amni.cancel("5");
    assertNull(stored(5));
    assertNull(alarms.getNextAlarmClock());
  }

  @Test
  public void pagePreviewsSongsUntilStoppedOrLeft() throws Exception {
    ActivityController<MainActivity> launched = Launch.launch(new Intent());
    MainActivity activity = launched.get();
    // The songs come from the served page's own option list, so what the page offers and what
    // preview can play are checked together.
    String page = new String(Launch.serve(activity, "https://clock.amni/index.html").getData().readAllBytes(), StandardCharsets.UTF_8);
    Matcher songs = Pattern.compile("<option value=\"([a-z_]+)\"").matcher(page);
    int listed = 0;
    for (; songs.find(); listed++) {
      String song = songs.group(1);
      amni(activity).preview(song);
      // The player is kept before unpreview, so its state can still be checked after the activity
      // drops it.
      MediaPlayer player = activity.previewPlayer;
      assertTrue(player.isPlaying());
      amni(activity).unpreview();
      assertNull(activity.previewPlayer);
      // END means the player was released, not merely stopped.
      assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }
    assertEquals(2, listed);
    amni(activity).preview("dawn_bell");
    // Pausing the activity must end a running preview just as unpreview does.
    launched.pause();
    assertNull(activity.previewPlayer);
  }

  @Test
  public void firedAlarmRingsWithItsSettings() throws Exception {
    // The last argument carries the ramp in seconds and a vibration flag, here 60 and 1.
    AlarmReceiver.schedule(app, 4, now + 60_000, "ring", "dawn_bell", "60|1");
    Intent start = fireNext();
    // Firing removes the stored entry, so a later restore does not arm it again.
    assertNull(stored(4));
    assertEquals(RingService.class.getName(), start.getComponent().getClassName());
    assertEquals("dawn_bell", start.getStringExtra("song"));
    assertEquals(60, start.getIntExtra("ramp", 0));
    RingService service = ring(start).get();
    idle(10_000);
    assertTrue(service.mediaPlayer.isPlaying());
    // After 10 s of a 60 s ramp the volume should be about 0.17 + 10/60 ≈ 0.34, within 0.01.
    assertEquals(0.17f + 10 / 60f, shadowOf(service.mediaPlayer).getLeftVolume(), 0.01f);
    assertTrue(vibrator.isVibrating());
    assertTrue(service.wakeLock.isHeld());
    // The service also opens the activity with the ring kind and the alarm id, which is what makes
    // the page load with ring set.
    Intent shown = shadowOf(app).getNextStartedActivity();
    assertEquals("ring", shown.getStringExtra("kind"));
    assertEquals(4, shown.getIntExtra("id", 0));
  }

  @Test
  public void wakeUpTasksLockAndInteractionQuiets() throws Exception {
    RingService service = ring("ring", 0).get();
    MainActivity activity = Launch.launch(new Intent()).get();
    amni(activity).lock("1");
    assertTrue(shadowOf(activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
    RingService.ringing = false; // the lock alone keeps back ignored
    activity.onBackPressed();
    assertFalse(activity.isFinishing() || shadowOf(activity).isTaskMovedToBack());
    // With ramp 0, six seconds of ringing reach full volume.
    idle(6_000);
    assertEquals(1f, service.volume, 0.001f);
    // 30 m/s² is about three times gravity, so it counts, and the page receives it as an amnishake
    // event.
    shake(activity, 30);
    assertEquals("document.body.dispatchEvent(new Event('amnishake'))", shadowOf(activity.webView).getLastEvaluatedJavascript());
    idle(500);
    // Half a second after the shake the volume has stepped down from 1 to 0.65.
    assertEquals(0.65f, service.volume, 0.001f);
    assertFalse(vibrator.isVibrating());
  }

  @Test
  public void awakeCheckBuzzesBrieflyUntilConfirmed() throws Exception {
    // A check alarm plays no sound: the pattern waits 0, buzzes 300 ms, pauses 300 ms and buzzes
    // 300 ms again, and repeat -1 plays it once.
    RingService service = ring("check", 30).get();
    assertNull(service.mediaPlayer);
    assertArrayEquals(new long[] {0, 300, 300, 300}, vibrator.getPattern());
    assertEquals(-1, vibrator.getRepeat());
    MainActivity activity = Launch.launch(new Intent()).get();
    amni(activity).stop();
    amni(activity).close();
    // Stop from the page ends RingService, and close only sends the task to the back.
    assertEquals(RingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    assertTrue(shadowOf(activity).isTaskMovedToBack());
  }

  @Test
  public void armBroadcastSchedulesARing() {
    // The time comes as a string; with no kind or ramp given, the stored entry defaults to ring
    // and 30 and has only four fields.
    app.sendBroadcast(new Intent("com.renvovo.clock.ARM").putExtra("id", 9)
        .putExtra("at", String.valueOf(now + 120_000)).putExtra("song", "dawn_bell"));
    idle(0);
    assertEquals((now + 120_000) + "|ring|dawn_bell|30", stored(9));
    assertEquals(now + 120_000, alarms.getNextAlarmClock().getTriggerTime());
  }

  @Test
  public void restoreArmsStoredAlarmsSkippingLongOverdue() {
    // a1 is an hour ahead, a2 is 61 s overdue and a3 is 59 s overdue, so a restore must arm two
    // alarms and skip a2.
    AlarmReceiver.prefs(app).edit().putString("a1", (now + 3_600_000) + "|ring|boss_ember|30")
        .putString("a2", (now - 61_000) + "|ring|boss_ember|30").putString("a3", (now - 59_000) + "|check|boss_ember|30").commit();
    for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_LOCKED_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
      // Clears the alarms armed by the previous action, so each broadcast is counted on its own.
      for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) alarms.cancel(alarm.operation);
      app.sendBroadcast(new Intent(action));
      idle(0);
      assertEquals(action, 2, shadowOf(alarms).getScheduledAlarms().size());
      // peek leaves the alarm queued; the earliest one is a3, rearmed about a second after the
      // restore ran rather than at its past time.
      long missed = shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime;
      assertTrue(missed >= now + 1_000 && missed <= System.currentTimeMillis() + 1_000);
    }
  }

  @Test
  public void ringingEndsOnStopMissingIntentOrAfter45Minutes() {
    ServiceController<RingService> stopped = ring("ring", 30);
    RingService service = stopped.get();
    MediaPlayer player = service.mediaPlayer;
    // An intent with action stop makes the service stop itself; destroy must then release the
    // player, stop the vibration, drop the wake lock and clear ringing.
    stopped.withIntent(new Intent("stop")).startCommand(0, 2);
    assertTrue(shadowOf(service).isStoppedBySelf());
    stopped.destroy();
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    assertFalse(vibrator.isVibrating());
    assertFalse(service.wakeLock.isHeld());
    assertFalse(RingService.ringing);

    RingService restarted = Robolectric.buildService(RingService.class).create().get();
    // A start with no intent must end the service at once.
    restarted.onStartCommand(null, 0, 1);
    assertTrue(shadowOf(restarted).isStoppedBySelf());

    RingService forgotten = ring("ring", 30).get();
    // 2,699,000 ms is one second short of 45 minutes (2,700,000 ms), so the service may stop only
    // in the last second.
    idle(2_699_000);
    assertFalse(shadowOf(forgotten).isStoppedBySelf());
    idle(1_000);
    assertTrue(shadowOf(forgotten).isStoppedBySelf());
  }

  @Test
  public void firedAlarmReadsVibAndDefaults() throws Exception {
    AlarmReceiver.schedule(app, 6, now + 60_000, "check", "dawn_bell", "0|0");
    // A last field of 0 turns vibration off, and with the field missing vib defaults to true.
    assertFalse(fireNext().getBooleanExtra("vib", true));
    AlarmReceiver.schedule(app, 7, now + 60_000, "ring", "dawn_bell", "0");
    assertTrue(fireNext().getBooleanExtra("vib", false));
    // An id with no stored entry still rings, falling back to ring, boss_ember, a 30 s ramp and
    // vibration.
    app.sendBroadcast(new Intent(app, AlarmReceiver.class).setAction(AlarmReceiver.FIRE).putExtra("id", 8));
    idle(0);
    Intent start = shadowOf(app).getNextStartedService();
    assertEquals("ring|boss_ember|30|true", start.getStringExtra("kind") + "|" + start.getStringExtra("song")
        + "|" + start.getIntExtra("ramp", 0) + "|" + start.getBooleanExtra("vib", false));
  }

  @Test
  public void rampRisesAndFallsByLimitedSteps() {
    RingService service = ring("ring", 0).get();
    idle(0);
    // With ramp 0 the first step, run by idle(0), already sets 0.24.
    assertEquals(0.24f, service.volume, 0.001f);
    idle(6_000);
    RingService.focused = true;
    // Once focused is set and poked, each 500 ms step lowers the volume by at most 0.35, from 1 to
    // 0.65 to 0.30, and it then holds at 0.07.
    RingService.poke();
    for (float expected : new float[] {0.65f, 0.30f, 0.07f, 0.07f}) {
      idle(500);
      assertEquals(expected, service.volume, 0.001f);
    }
  }

  @Test
  public void shakesCountAboveThresholdAndSpacing() throws Exception {
    MainActivity activity = Launch.launch(new Intent()).get();
    float g = SensorManager.GRAVITY_EARTH;
    // Strength, ms since the last counted shake, and whether this one counts.
    float[][] shakes = {{2.1f * g, 1_000, 0}, {2.2f * g, 1_000, 1}, {3 * g, 250, 0}, {3 * g, 270, 1}};
    // Each case backdates lastShake, so a counted shake shows up as lastShake changing; the cases
    // put the strength threshold between 2.1 g and 2.2 g and the required spacing between 250 ms
    // and 270 ms.
    for (float[] shake : shakes) {
      long last = System.currentTimeMillis() - (long) shake[1];
      activity.lastShake = last;
      shake(activity, shake[0]);
      assertEquals(shake[2] == 1, activity.lastShake != last);
    }
  }
}
