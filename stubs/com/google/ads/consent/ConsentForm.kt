// Stand-in for Google's consent SDK: the form is a dialog with the options that the builder asked
// for; the choice is stored and reported, and a form closed without one reports UNKNOWN.
package com.google.ads.consent

import android.app.AlertDialog
import android.content.Context
import java.net.URL

class ConsentForm private constructor(private val builder: Builder) {

    /**
     * This stub reports the form loaded at once, whereas the SDK first fetches the form before
     * calling back.
     */
    fun load() = builder.listener?.onConsentFormLoaded()

    fun show() {
        val dialog = AlertDialog.Builder(builder.context)
            .setTitle("Ads")
            .setMessage("Choose the ads you see. Privacy policy: ${builder.privacyUrl}")
            .setOnCancelListener { close(ConsentStatus.UNKNOWN) }
        if (builder.personalizedAdsOption) {
            dialog.setPositiveButton("Personalised ads") { _, _ -> close(ConsentStatus.PERSONALIZED) }
        }
        if (builder.nonPersonalizedAdsOption) {
            dialog.setNegativeButton("Non-personalised ads") { _, _ -> close(ConsentStatus.NON_PERSONALIZED) }
        }
        dialog.show()
        builder.listener?.onConsentFormOpened()
    }

    private fun close(status: ConsentStatus) {
        if (status != ConsentStatus.UNKNOWN) {
            ConsentInformation.getInstance(builder.context).consentStatus = status
        }
        // userPrefersAdFree is always false here, since this stub offers no ad-free option.
        builder.listener?.onConsentFormClosed(status, false)
    }

    class Builder(val context: Context, val privacyUrl: URL) {
        var listener: ConsentFormListener? = null
            private set
        var personalizedAdsOption = false
            private set
        var nonPersonalizedAdsOption = false
            private set

        fun withListener(listener: ConsentFormListener) = apply { this.listener = listener }

        fun withPersonalizedAdsOption() = apply { personalizedAdsOption = true }

        fun withNonPersonalizedAdsOption() = apply { nonPersonalizedAdsOption = true }

        fun build() = ConsentForm(this)
    }
}
