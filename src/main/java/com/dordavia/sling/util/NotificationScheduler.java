/*
 * Schedules and posts local notifications. The public schedule overloads pack an id, message,
 * image resource, analytics tag and link into a broadcast Intent aimed at this class and set an
 * RTC_WAKEUP alarm for it. When the alarm fires, onReceive unpacks the extras, makes sure the
 * notification channel exists, and posts a notification that opens ScrCatalogue with the link as
 * its data URI. The same int id keys the alarm's PendingIntent, the tap PendingIntent and the
 * posted notification, so reusing an id replaces rather than adds.
 */
package com.dordavia.sling.util;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.common.framework.logging.Logger;
import com.dordavia.sling.bd.R;
import com.dordavia.sling.model.UtterNotificationData;
import com.dordavia.sling.ui.ScrCatalogue;

/**
 * Schedules local notifications with the AlarmManager and, as the alarm's receiver, posts them:
 * the message, the image and the link they open.
 */
public class NotificationScheduler extends BroadcastReceiver {

    private static final String TAG = "NotificationScheduler";
    /**
     * The channel every notification is posted on. On API 26 and later, the user sees the app name
     * as its title in settings.
     */
    private static final String CHANNEL_ID = "sling_reminders";
    private static final String EXTRA_ID = "EXTRA_NOTIFICATION_ID";
    private static final String EXTRA_MESSAGE = "EXTRA_NOTIFICATION_MESSAGE";
    private static final String EXTRA_IMAGE = "EXTRA_NOTIFICATION_IMAGE";
    private static final String EXTRA_TAG = "EXTRA_NOTIFICATION_TAG";
    private static final String EXTRA_LINK = "EXTRA_NOTIFICATION_LINK";

    /**
     * Posts the message at triggerAtMs; each analytics tag is one notification, so a later call
     * with the same tag replaces the earlier one.
     */
    public static void schedule(Context context, String message, int imageResId, String analyticsTag, long triggerAtMs, String deepLink) {
        // hashCode turns the tag text into the int id, so the same tag always gives the same id
        // and so the same alarm and notification.
        schedule(context, analyticsTag.hashCode(), message, imageResId, analyticsTag, triggerAtMs, deepLink);
    }

    /**
     * Posts the notification now, under the given id.
     */
    public static void schedule(Context context, UtterNotificationData data, int notificationId) {
        // An alarm set for the current time fires at once. Passing 0 as the image means no large
        // icon is shown.
        schedule(context, notificationId, data.getTitle(), 0, data.getText(), System.currentTimeMillis(), data.getLink());
    }

    private static void schedule(Context context, int id, String message, int imageResId, String analyticsTag, long triggerAtMs, String deepLink) {
        Intent intent = new Intent(context, NotificationScheduler.class);
        intent.putExtra(EXTRA_ID, id);
        intent.putExtra(EXTRA_MESSAGE, message);
        intent.putExtra(EXTRA_IMAGE, imageResId);
        intent.putExtra(EXTRA_TAG, analyticsTag);
        intent.putExtra(EXTRA_LINK, deepLink);
        // The id is the request code, so calls with the same id share one PendingIntent, and
        // FLAG_UPDATE_CURRENT replaces its extras with the newest ones.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // set replaces any alarm already set for an equal PendingIntent. It is not exact, so the
        // system may deliver it somewhat later than triggerAtMs.
        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMs, pendingIntent);
        Logger.log(3, TAG, "Scheduled " + analyticsTag + " at " + triggerAtMs);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing id extra reads as 0, and a missing image reads as 0, which the check below
        // treats as no image.
        int id = intent.getIntExtra(EXTRA_ID, 0);
        int imageResId = intent.getIntExtra(EXTRA_IMAGE, 0);
        Intent open = new Intent(context, ScrCatalogue.class);
        open.setData(Uri.parse(intent.getStringExtra(EXTRA_LINK)));
        // Starting an activity from a receiver's context needs NEW_TASK.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26. Creating a channel that already exists keeps the user's
        // settings for it.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // setAutoCancel removes the notification when tapped. Using the id as request code keeps
        // each notification's tap intent separate.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(intent.getStringExtra(EXTRA_MESSAGE))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, id, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        if (imageResId != 0) {
            // The large icon is decoded here in onReceive, on the main thread.
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), imageResId));
        }
        // Posting with an id that is already shown replaces that notification.
        manager.notify(id, builder.build());
        Logger.log(3, TAG, "Posted " + intent.getStringExtra(EXTRA_TAG));
    }
}
