/*
 * Keeps one-shot alarms as records in device-protected preferences under keys "a" plus the id.
 * Each record is armed with AlarmManager.setAlarmClock, so it comes back here as a FIRE broadcast.
 * On FIRE the record is read, deleted and turned into extras for RingService, which is started in
 * the foreground. The ARM action schedules a ring alarm from string extras, and any other action
 * rearms every stored record through restore.
 */
package com.renvovo.clock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Map;

public class AlarmReceiver extends BroadcastReceiver {
  static final String FIRE = "com.renvovo.clock.FIRE";

  static SharedPreferences prefs(Context context) {
    // Device-protected storage is readable before the first unlock after boot.
    return context.createDeviceProtectedStorageContext()
        .getSharedPreferences("amni", Context.MODE_PRIVATE);
  }

  /**
   * The id is the request code, so each alarm gets its own PendingIntent and cancel(id) rebuilds
   * one that matches the armed one.
   */
  static PendingIntent fire(Context context, int id) {
    return PendingIntent.getBroadcast(context, id,
        new Intent(context, AlarmReceiver.class).setAction(FIRE).putExtra("id", id),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  static PendingIntent show(Context context) {
    return PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  static void arm(Context context, int id, long at) {
    AlarmManager manager = context.getSystemService(AlarmManager.class);
    // Alarms more than a minute overdue are skipped; recently missed ones fire a second from now.
    if (at <= System.currentTimeMillis() - 60_000) return;
    // Example: an alarm due thirty seconds ago passes the check and is lifted to now plus one
    // second. One due ninety seconds ago returns above, and its stored record stays unarmed.
    manager.setAlarmClock(new AlarmManager.AlarmClockInfo(Math.max(at, System.currentTimeMillis() + 1_000), show(context)), fire(context, id));
  }

  static void schedule(Context context, int id, long at, String kind, String song, String ramp) {
    // Stored as "at|kind|song|ramp[|vib]".
    prefs(context).edit().putString("a" + id, at + "|" + kind + "|" + song + "|" + ramp).commit();
    arm(context, id, at);
  }

  static void cancel(Context context, int id) {
    prefs(context).edit().remove("a" + id).commit();
    context.getSystemService(AlarmManager.class).cancel(fire(context, id));
  }

  static void restore(Context context) {
    for (Map.Entry<String, ?> entry : prefs(context).getAll().entrySet()) {
      if (!entry.getKey().startsWith("a")) continue;
      // Every key starting with "a" must be "a" plus an integer id, with epoch millis as the first
      // field of its value.
      arm(context, Integer.parseInt(entry.getKey().substring(1)), Long.parseLong(String.valueOf(entry.getValue()).split("\\|")[0]));
    }
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    if ("com.renvovo.clock.ARM".equals(intent.getAction())) {
      // No vib field is stored here, so such alarms vibrate when they fire.
      schedule(context, intent.getIntExtra("id", 0), Long.parseLong(intent.getStringExtra("at")), "ring",
          intent.getStringExtra("song"), "30");
      return;
    }
    if (!FIRE.equals(intent.getAction())) {
      restore(context);
      return;
    }
    int id = intent.getIntExtra("id", 0);
    // With no record, the default rings boss_ember with a 30 second ramp.
    String[] parts = prefs(context).getString("a" + id, "0|ring|boss_ember|30").split("\\|");

    // One-shot: forget the alarm once it has fired.
    prefs(context).edit().remove("a" + id).commit();

    context.startForegroundService(new Intent(context, RingService.class)
        .putExtra("id", id).putExtra("kind", parts[1]).putExtra("song", parts[2])
        .putExtra("ramp", Integer.parseInt(parts[3])).putExtra("vib", parts.length < 5 || !"0".equals(parts[4])));
  }
}
