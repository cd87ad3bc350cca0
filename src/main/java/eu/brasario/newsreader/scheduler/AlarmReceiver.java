/*
 * Schedules background news downloads with AlarmManager and turns each alarm into a run of
 * SchedulingService. setAlarm reads the scheduling preferences, remembers them in instance fields,
 * and registers either an inexact repeating alarm every stored period or one once a day at a
 * stored time, both firing a broadcast back to this receiver. onReceive then starts
 * SchedulingService under a wake lock. isSchedulerPreferenceChanged compares the preferences with
 * those remembered fields, so it only means something on the same instance after setAlarm, while
 * cancelAlarm stops the alarm and disables BootReceiver.
 */
package eu.brasario.newsreader.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import java.util.Calendar;

public class AlarmReceiver extends WakefulBroadcastReceiver {
    public static final String LOG_TAG = AlarmReceiver.class.getCanonicalName();

    /**
     * Set only by setAlarm; cancelAlarm needs both to find the alarm it cancels.
     */
    private AlarmManager alarmMgr;
    private PendingIntent alarmIntent;
    /**
     * Last values read by setAlarm; isSchedulerPreferenceChanged compares the stored preferences
     * against these fields.
     */
    private boolean isSchedulingEnabled = false;
    private String currentSchedulingTime = null;

    private boolean isPeriodicSchedulingEnabled = false;
    private String currentSchedulingTimePeriod = null;
    /**
     * Period in milliseconds, used as both the first delay and the interval of the periodic alarm.
     */
    private long timePeriodInMillis = 0;


    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, SchedulingService.class);
        Log.i(LOG_TAG, "AlarmReceiver.onReceive()");
        // startWakefulService keeps the device awake until SchedulingService calls
        // completeWakefulIntent with this same service intent.
        startWakefulService(context, service);
    }


    /**
     * Returns true when the enabled flag flipped, or, while enabled, when the mode, the stored
     * time or period differs from the last values setAlarm read. A null stored time or period
     * never counts as a change.
     */
    public boolean isSchedulerPreferenceChanged(Context context){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean newSchedulingEnabled = sharedPref.getBoolean("scheduling_enabled", false);
        if(newSchedulingEnabled != isSchedulingEnabled){
            return true;
        }
        String newTime = sharedPref.getString("scheduling_time_1", null);
        String newTimePeriod = sharedPref.getString("scheduling_period", null);
        return newSchedulingEnabled &&
                (sharedPref.getBoolean("scheduling_periodic_enabled", false) != isPeriodicSchedulingEnabled
                    || (newTime != null && !newTime.equals(currentSchedulingTime))
                    || (newTimePeriod != null && !newTimePeriod.equals(currentSchedulingTimePeriod)));
    }

    public void setAlarm(Context context){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        // Stored even when false, so a later isSchedulerPreferenceChanged sees the disabled flag
        // as unchanged.
        isSchedulingEnabled = sharedPref.getBoolean("scheduling_enabled", false);

        // Returns before any AlarmManager or BootReceiver change is made.
        if(!isSchedulingEnabled){
            Log.d(LOG_TAG, "setAlarm: isSchedulingEnabled = false .. do nothing");
            return;
        }

        Calendar calendar = null;

        isPeriodicSchedulingEnabled = sharedPref.getBoolean("scheduling_periodic_enabled", false);

        if(isPeriodicSchedulingEnabled){
            Log.d(LOG_TAG, "setAlarm: isPeriodicSchedulingEnabled = true .. ");

            currentSchedulingTimePeriod = sharedPref.getString("scheduling_period", "00:30");
            // The time is stored too, though unused in this mode, so a later change to it still
            // counts as a change.
            currentSchedulingTime = sharedPref.getString("scheduling_time_1", null);
            Time time = getTimeFromString(currentSchedulingTimePeriod);
            // Example: period "01:30" gives 1*3600000 + 30*60000 = 5400000 ms.
            timePeriodInMillis = Long.parseLong(time.getHour())*1000*60*60 +
                    Long.parseLong(time.getMinute())*1000*60;
        } else {
            Log.d(LOG_TAG, "setAlarm: isPeriodicSchedulingEnabled = false .. do scheduling once at 24h");

            currentSchedulingTime = sharedPref.getString("scheduling_time_1", "12:00");
            currentSchedulingTimePeriod = sharedPref.getString("scheduling_period", null);
            Time time = getTimeFromString(currentSchedulingTime);
            calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            // Only hour and minute are replaced; seconds and milliseconds keep the current time's
            // values. A time already passed today starts tomorrow.
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time.getHour()));
            calendar.set(Calendar.MINUTE, Integer.parseInt(time.getMinute()));
            // Example: at 14:20:45 with "09:05" the calendar becomes 09:05:45 today, which has
            // passed, so the first alarm is tomorrow at 09:05:45.
            if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }
        }

        alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        // The same request code, intent and flags give the same PendingIntent, so the
        // setInexactRepeating below replaces any alarm set earlier for it.
        alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

        // calendar stays null only in periodic mode; its elapsed-realtime wakeup alarm wakes the
        // device when due.
        if(calendar==null) {
            // The first trigger is one period from now.
            alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + timePeriodInMillis,
                    timePeriodInMillis,
                    alarmIntent);
        } else {

            // RTC does not wake the device, so a daily alarm that falls due while asleep is
            // delivered when the device next wakes.
            alarmMgr.setInexactRepeating(AlarmManager.RTC,
                    calendar.getTimeInMillis(),
                    AlarmManager.INTERVAL_DAY,
                    alarmIntent);
        }

        // Enable {@code BootReceiver} to automatically restart alarm when the
        // device is rebooted.
        ComponentName receiver = new ComponentName(context, BootReceiver.class);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    private Time getTimeFromString(String str){
        Time time = new Time();

        // Splits at the first colon: "07:45" gives hour "07" and minute "45". Without a colon
        // indexOf returns -1 and substring throws StringIndexOutOfBoundsException.
        int colonPos = str.indexOf(':');
        time.setHour(str.substring(0, colonPos));
        time.setMinute(str.substring(colonPos + 1));

        return time;
    }

    public void cancelAlarm(Context context) {
        // alarmMgr is set only by setAlarm, so on an instance where setAlarm never passed the
        // enabled check nothing is cancelled here.
        if (alarmMgr!= null) {
            alarmMgr.cancel(alarmIntent);
        }
        // With the flag cleared, isSchedulerPreferenceChanged reports a change while the enabled
        // preference is still true.
        isSchedulingEnabled = false;

        // Disable {@code BootReceiver} so that it doesn't automatically restart the
        // alarm when the device is rebooted.
        ComponentName receiver = new ComponentName(context, BootReceiver.class);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

}
