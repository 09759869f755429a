/*
 * Robolectric tests of NotificationScheduler. Each test reads the alarm left in the shadow
 * AlarmManager. It then hands the alarm's saved intent straight to a new NotificationScheduler
 * receiver and reads back the single notification that receiver posts. The first test schedules an
 * alarm directly. The second sets a signup date one day in the past and lets
 * LoginController.scheduleDailyEngagement choose both the time and the text.
 */
package com.dordavia.sling.util;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.dordavia.sling.bd.R;
import com.dordavia.sling.livechat.LoginController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationSchedulerTest {

    @Test
    public void scheduleSetsAnAlarmWhoseReceiverPostsTheNotification() {
        Context context = RuntimeEnvironment.getApplication();
        // One minute from now, so the alarm lies in the future.
        long at = System.currentTimeMillis() + 60000;
        NotificationScheduler.schedule(context, "Time for today's topic", 0, "anl_day_1", at, "helpshift://slingapp.in/home");

        ShadowAlarmManager.ScheduledAlarm alarm = nextAlarm(context);
        assertEquals(at, alarm.triggerAtTime);
        assertEquals("Time for today's topic", fire(context, alarm));
    }

    @Test
    public void secondDayAfterSignupSchedulesTheDayTwoMessageAt19() {
        Context context = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        // Signing up exactly 24 hours ago makes today the second day after signup.
        Preferences.getInstance().putLong("LOGGED_USER_SIGNUP_DATE", now - 24 * 3600 * 1000L);
        LoginController.getInstance().scheduleDailyEngagement();

        ShadowAlarmManager.ScheduledAlarm alarm = nextAlarm(context);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(19, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
        // The alarm must fall at 19:00 within the next 24 hours: a run at 20:30 expects 19:00 the
        // next day, and a run at 10:00 expects 19:00 the same day.
        assertTrue(alarm.triggerAtTime > now && alarm.triggerAtTime < now + 24 * 3600 * 1000L);
        assertEquals(context.getString(R.string.msg_daily_engagement_day_2), fire(context, alarm));
    }

    private static ShadowAlarmManager.ScheduledAlarm nextAlarm(Context context) {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
    }

    /** Fires the alarm through the receiver and returns the text of the one notification it posts. */
    private static String fire(Context context, ShadowAlarmManager.ScheduledAlarm alarm) {
        // Calls the receiver directly with the intent wrapped by the alarm's PendingIntent,
        // instead of waiting for the alarm to go off.
        new NotificationScheduler().onReceive(context, shadowOf(alarm.operation).getSavedIntent());
        List<Notification> posted = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Robolectric gives each test a new application, so only this receiver call can have
        // posted a notification.
        assertEquals(1, posted.size());
        return posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }
}
