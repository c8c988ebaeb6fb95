/*
 * Holds one daily reminder: its hour and minute, which are kept in prefs, and an enabled flag.
 * getNext works out the next firing time, and set hands it to AlarmManager through a single
 * broadcast PendingIntent aimed at AlarmReceiver. cancel withdraws that same PendingIntent.
 * setTime only stores the time, so a caller must call set or setEnabled afterwards to reschedule.
 */
package com.d.jigsaw.notifications

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.d.jigsaw.activities.MainActivity
import com.d.jigsaw.app.JigsawApp
import java.util.Calendar
import java.util.Date

class AlarmData {

    var time: Calendar = Calendar.getInstance().apply { timeInMillis = JigsawApp.prefs.alarmTime }
    var isEnabled = JigsawApp.prefs.isAlarmEnabled
        private set
    val days = BooleanArray(7) { true }

    fun getNext(): Calendar? {
        return if (isEnabled) {
            // The ten-second margin pushes a time that is due right now into the next day. With
            // the alarm at 08:00 and the clock at 07:59:55, now becomes 08:00:05, which is after
            // 08:00, so the loop moves the alarm to 08:00 the next day. This keeps AlarmReceiver,
            // which reschedules as it fires, from setting the same moment again.
            val now = Calendar.getInstance().apply { timeInMillis = Date().time + 10_000 }
            return Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, this@AlarmData.time[Calendar.HOUR_OF_DAY])
                set(Calendar.MINUTE, this@AlarmData.time[Calendar.MINUTE])
                set(Calendar.SECOND, 0)
                // move forward a day at a time until the alarm lies in the future
                while (now.after(this)) {
                    add(Calendar.MINUTE, 1440)
                }
            }
        } else null
    }

    fun setTime(hour: Int, minute: Int) {
        time[Calendar.HOUR_OF_DAY] = hour
        time[Calendar.MINUTE] = minute
        JigsawApp.prefs.alarmTime = time.timeInMillis
    }

    /**
     * Cancels the scheduled alarm and then drops it from prefs. isEnabled in memory keeps its
     * value.
     */
    fun onRemoved(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        cancel(context, alarmManager)
        JigsawApp.prefs.removeAlarm()
    }

    fun setEnabled(context: Context, manager: AlarmManager, isEnabled: Boolean) {
        this.isEnabled = isEnabled
        JigsawApp.prefs.isAlarmEnabled = isEnabled
        if (isEnabled) {
            set(context, manager)
        } else {
            cancel(context, manager)
        }
    }

    /**
     * Does nothing while disabled, because getNext then returns null.
     */
    fun set(context: Context, manager: AlarmManager) {
        getNext()?.let { setAlarm(context, manager, it) }
    }

    private fun setAlarm(context: Context, alarmManager: AlarmManager, time: Calendar) {
        // On API 21 and later, setAlarmClock fires exactly and carries an intent that opens
        // MainActivity. Older versions use setExact or plain set and announce the change with the
        // ALARM_CHANGED broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alarmManager.setAlarmClock(AlarmManager.AlarmClockInfo(time.timeInMillis,
                PendingIntent.getActivity(context, ALARM_CLOCK_INFO_PENDING_INTENT_RC, Intent(context, MainActivity::class.java), 0)), getIntent(context))
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, time.timeInMillis, getIntent(context))
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, time.timeInMillis, getIntent(context))
            }
            context.sendBroadcast(Intent("android.intent.action.ALARM_CHANGED").apply { putExtra("alarmSet", true) })
        }
    }

    fun cancel(context: Context, manager: AlarmManager) {
        manager.cancel(getIntent(context))
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) context.sendBroadcast(Intent("android.intent.action.ALARM_CHANGED").apply { putExtra("alarmSet", false) })
    }

    /**
     * The Intent and request code are the same on every call, so cancel matches the alarm that set
     * registered. FLAG_CANCEL_CURRENT replaces any earlier PendingIntent.
     */
    private fun getIntent(context: Context): PendingIntent {
        val intent = Intent(context, AlarmReceiver::class.java)
        return PendingIntent.getBroadcast(context, ALARM_PENDING_INTENT_RC, intent, PendingIntent.FLAG_CANCEL_CURRENT)
    }


    private fun isOutsideTimeWindow(startHour: Int, startMin: Int, endHour: Int, endMin: Int, nowHour: Int, nowMin: Int): Boolean {
        return (nowHour == startHour && nowMin < startMin) ||
                (nowHour == endHour && nowMin > endMin) ||
                nowHour > endHour || nowHour < startHour
    }
}

const val ALARM_PENDING_INTENT_RC = 131
const val ALARM_CLOCK_INFO_PENDING_INTENT_RC = 132
