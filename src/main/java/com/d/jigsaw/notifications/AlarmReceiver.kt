/*
 * Runs when the reminder alarm fires. It first schedules the next alarm and then posts the
 * reminder notification. On Android O and later the reminders channel is created before notifying,
 * and creating it again with the same id changes nothing. Tapping the notification opens
 * MainActivity and removes the notification.
 */
package com.d.jigsaw.notifications

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import androidx.core.app.NotificationCompat
import com.d.jigsaw.R
import com.d.jigsaw.activities.MainActivity
import com.d.jigsaw.app.JigsawApp

class AlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val alarm = JigsawApp.notifAlarmManger.alarm
        // Rescheduling relies on getNext skipping the current moment, so the next firing lands a
        // day later instead of immediately.
        alarm.set(context, context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val title = context.getString(R.string.app_name)
        val text = context.getString(R.string.notification_content)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, context.getString(R.string.channel_name), NotificationManager.IMPORTANCE_HIGH).apply {
                description = context.getString(R.string.channel_description)
                enableLights(true)
                lightColor = Color.BLUE
            }
            nm.createNotificationChannel(channel)
        }

        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setContentTitle(title)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setContentText(text)
            .setAutoCancel(true)
            .setWhen(System.currentTimeMillis())
            .setSmallIcon(R.drawable.ic_notification)
            .setLargeIcon((context.resources.getDrawable(R.mipmap.ic_launcher) as BitmapDrawable).bitmap)

        val activityIntent = Intent(context, MainActivity::class.java).apply {
            // CLEAR_TOP together with SINGLE_TOP brings an existing MainActivity forward instead
            // of stacking a new copy.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }

        builder.setContentIntent(PendingIntent.getActivity(context, 2, activityIntent, PendingIntent.FLAG_CANCEL_CURRENT))
        val notification = builder.build()
        // The fixed id of 1 means each new reminder replaces any earlier one still shown.
        nm.notify(1, notification)
    }

    companion object {
        private const val CHANNEL_ID = "reminders"
    }
}
