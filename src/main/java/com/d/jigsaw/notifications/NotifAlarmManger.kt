/*
 * Thin front for one AlarmData that supplies the application context and the system AlarmManager,
 * so callers need neither. setAlarm and cancelAlarm both go through setEnabled, which also saves
 * the flag.
 */
package com.d.jigsaw.notifications

import android.app.AlarmManager
import android.content.Context
import com.d.jigsaw.app.JigsawApp

class NotifAlarmManger {

    val alarm = AlarmData()

    fun setAlarmTime(hour: Int, minute: Int) {
        alarm.setTime(hour, minute)
    }

    fun setAlarm() {
        alarm.setEnabled(JigsawApp.app, JigsawApp.app.getSystemService(Context.ALARM_SERVICE) as AlarmManager, true)
    }

    fun cancelAlarm() {
        alarm.setEnabled(JigsawApp.app, JigsawApp.app.getSystemService(Context.ALARM_SERVICE) as AlarmManager, false)
    }

    /**
     * Acts on the instance passed in, not on the alarm field.
     */
    fun removeAlarm(alarm: AlarmData) {
        alarm.onRemoved(JigsawApp.app)
    }
}
