// Stand-in for Google's consent SDK: it knows no location, so every player may be in the EEA, and
// it keeps the status chosen in the consent form across starts.
package com.google.ads.consent

import android.content.Context

class ConsentInformation private constructor(context: Context) {
    private val prefs = context.getSharedPreferences("consent", Context.MODE_PRIVATE)

    var consentStatus: ConsentStatus
        get() = ConsentStatus.valueOf(prefs.getString(KEY_STATUS, null) ?: ConsentStatus.UNKNOWN.name)
        set(value) {
            prefs.edit().putString(KEY_STATUS, value.name).apply()
        }

    /**
     * Always true here; the SDK decides this from the player's location.
     */
    val isRequestLocationInEeaOrUnknown = true

    fun requestConsentInfoUpdate(publisherIds: Array<String>, listener: ConsentInfoUpdateListener) =
        listener.onConsentInfoUpdated(consentStatus)

    companion object {
        private const val KEY_STATUS = "consent_status"

        @JvmStatic
        fun getInstance(context: Context) = ConsentInformation(context.applicationContext)
    }
}
