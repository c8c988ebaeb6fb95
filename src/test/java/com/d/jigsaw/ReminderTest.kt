/*
 * Checks the daily reminder. AlarmData works out the next moment of a set hour and minute, and
 * firing the scheduled alarm posts the reminder notification and schedules the next day's alarm.
 * The shadow AlarmManager and NotificationManager let the test fire the alarm at once and read
 * what was posted, including its channel, texts, icon and the activity it opens.
 */
package com.d.jigsaw

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import com.d.jigsaw.activities.MainActivity
import com.d.jigsaw.app.JigsawApp
import com.d.jigsaw.app.Prefs
import com.d.jigsaw.notifications.AlarmData
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReminderTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** [next] has the hour and minute of [time] and is the first such moment at least ten seconds from [now]. */
    private fun assertNextAfter(now: Long, time: Calendar, next: Long) {
        val at = Calendar.getInstance().apply { timeInMillis = next }
        assertEquals(listOf(time[Calendar.HOUR_OF_DAY], time[Calendar.MINUTE]), listOf(at[Calendar.HOUR_OF_DAY], at[Calendar.MINUTE]))
        // The next time must be at least ten seconds ahead and no more than a day past that point,
        // which makes it the first matching moment.
        assertTrue(next >= now + 10_000 && next - Prefs.DAY_MS <= now + 10_000)
    }

    @Test
    fun theAlarmPostsTheReminderAndSetsTheNextDaysAlarm() {
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val now = Calendar.getInstance()
        // The alarm is set to the current minute, and fireAlarm runs it without waiting for that
        // time.
        JigsawApp.notifAlarmManger.setAlarmTime(now[Calendar.HOUR_OF_DAY], now[Calendar.MINUTE])

        alarms.fireAlarm(alarms.peekNextScheduledAlarm())
        idle()

        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        val channel = app.getSystemService(NotificationManager::class.java).getNotificationChannel(notification.channelId)
        assertEquals(app.getString(R.string.channel_name), channel.name)
        assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(app.getString(R.string.notification_content), notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(R.drawable.ic_notification, notification.smallIcon.resId)
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        val next = alarms.peekNextScheduledAlarm()!!.triggerAtTime
        assertNextAfter(now.timeInMillis, now, next)
        // The follow-up alarm lies almost a day ahead: the current minute may already be up to a
        // minute old, and 70 s leaves room for that and for the ten-second margin.
        assertTrue(next - now.timeInMillis > Prefs.DAY_MS - 70_000)
    }

    @Test
    fun theNextAlarmIsLaterTodayOrOnceTheTimeIsPastOrCloseTomorrow() {
        val alarm = AlarmData()
        // Each offset is in minutes from now. At +5 the alarm comes later today, within six
        // minutes; at 0 and -5 the time is past or too close, so it moves to tomorrow.
        for (minutes in listOf(5, 1, 0, -5)) {
            val time = Calendar.getInstance().apply { add(Calendar.MINUTE, minutes) }
            alarm.setTime(time[Calendar.HOUR_OF_DAY], time[Calendar.MINUTE])
            val now = System.currentTimeMillis()
            val next = alarm.getNext()!!.timeInMillis
            assertNextAfter(now, time, next)
            if (minutes == 5) assertTrue(next - now < 6 * 60_000)
            if (minutes <= 0) assertTrue(next - now > Prefs.DAY_MS - 6 * 60_000)
        }
        // After cancelling, a new AlarmData finds no time set and returns null.
        JigsawApp.notifAlarmManger.cancelAlarm()
        assertNull(AlarmData().getNext())
    }
}
