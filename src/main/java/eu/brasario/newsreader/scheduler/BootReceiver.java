package eu.brasario.newsreader.scheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Arms the scheduled download again after a reboot; AlarmReceiver enables this receiver while
 * scheduling is on and disables it when the alarm is cancelled.
 */
public class BootReceiver extends BroadcastReceiver {
    public static final String LOG_TAG = BootReceiver.class.getCanonicalName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Log.i(LOG_TAG, "onReceive: re-arming the scheduled download");
            new AlarmReceiver().setAlarm(context);
        }
    }
}
