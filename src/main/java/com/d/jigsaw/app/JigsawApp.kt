/*
 * On process start, stores itself, a Prefs store and a SoundPoolManager in companion fields for
 * global access. It then schedules the notification alarm at the default hour and minute 0,
 * activates the AppMetrica SDK with a key from string resources, and turns on activity tracking.
 */
package com.d.jigsaw.app

import androidx.multidex.MultiDexApplication
import com.d.jigsaw.R
import com.d.jigsaw.notifications.NotifAlarmManger
import com.d.jigsaw.util.SoundPoolManager
import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.YandexMetricaConfig

class JigsawApp : MultiDexApplication() {

    override fun onCreate() {
        super.onCreate()

        app = this
        prefs = Prefs(this)
        sounds = SoundPoolManager(this)


        notifAlarmManger = NotifAlarmManger()
        notifAlarmManger.setAlarmTime(Prefs.NOTIFICATIONS_DEFAULT_HOUR, 0)
        notifAlarmManger.setAlarm()

        val config = YandexMetricaConfig
            .newConfigBuilder(getString(R.string.yandex_metrika_api_key))
            .build()

        // Initializing the AppMetrica SDK.
        YandexMetrica.activate(applicationContext, config)
        // Automatic tracking of user activity.
        YandexMetrica.enableActivityAutoTracking(this)
    }

    /**
     * These lateinit fields throw if read before onCreate assigns them, so other code can use them
     * only after the application has been created.
     */
    companion object {
        lateinit var app : JigsawApp
        lateinit var prefs : Prefs
        lateinit var sounds : SoundPoolManager

        lateinit var notifAlarmManger : NotifAlarmManger
    }
}
