/*
 * Drives the consent dialog of the Google consent SDK for one activity and stores the user's
 * choice in the preferences the ad managers read before each request. checkConsent asks the SDK
 * for the current status; only when it is still unknown and the user is in the EEA or of unknown
 * location does it call changeConsent, which loads the form, and the form listener shows it once
 * loaded. Closing the form writes the chosen status into adsConsentGiven. checkInProgress keeps a
 * second check from starting while one is pending.
 */
package com.d.jigsaw.ads

import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.d.jigsaw.R
import com.d.jigsaw.app.JigsawApp
import com.google.ads.consent.ConsentForm
import com.google.ads.consent.ConsentFormListener
import com.google.ads.consent.ConsentInfoUpdateListener
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import java.net.URL

class ConsentHelper(val activity: AppCompatActivity) {

    /**
     * Built on first use from the privacy link string and offers both the personalized and the
     * non-personalized choice.
     */
    private val consentForm: ConsentForm by lazy {
        val privacyUrl = URL(activity.getString(R.string.privacy_link))
        ConsentForm.Builder(activity, privacyUrl)
            .withListener(object : ConsentFormListener() {
                override fun onConsentFormLoaded() {
                    // Shows the form only while the activity is not finishing; a BadTokenException
                    // from a window that is already gone is ignored.
                    if (!activity.isFinishing) {
                        try {
                            showConsentForm()
                        } catch (e: WindowManager.BadTokenException) {
                        }
                    }
                }

                override fun onConsentFormOpened() {
                }

                override fun onConsentFormClosed(consentStatus: ConsentStatus, userPrefersAdFree: Boolean?) {
                    // Consent form was closed.
                    when (consentStatus) {
                        ConsentStatus.PERSONALIZED -> {
                            JigsawApp.prefs.adsConsentGiven = true
                        }
                        ConsentStatus.NON_PERSONALIZED -> {
                            JigsawApp.prefs.adsConsentGiven = false
                        }
                        ConsentStatus.UNKNOWN -> {
                        } // Keep the last known status
                    }
                    if(userPrefersAdFree == true){
                    }
                }

                override fun onConsentFormError(errorDescription: String?) {
                }
            })
            .withPersonalizedAdsOption()
            .withNonPersonalizedAdsOption()
            .build()
    }

    fun changeConsent(){
        // Any RuntimeException while loading is swallowed, leaving the form unshown.
        try{
            consentForm.load() // Loads the form and then immediately displays it when it's ready.
        }catch (e:RuntimeException){}

    }

    fun showConsentForm(){
        consentForm.show()
    }

    /**
     * Set by checkConsent and cleared in both update callbacks, so a repeat call before the SDK
     * answers returns at once.
     */
    var checkInProgress = false
    fun checkConsent() {
        // If the user has not yet made a choice regarding the processing
        // of personal data, then UNKNOWN will be returned as the consent status.
        if(checkInProgress) return
        checkInProgress = true
        val consentInformation = ConsentInformation.getInstance(activity)
        consentInformation.requestConsentInfoUpdate(
            arrayOf(activity.getString(R.string.admob_pub_id)), object : ConsentInfoUpdateListener {
                override fun onConsentInfoUpdated(consentStatus: ConsentStatus) {
                    // User's consent status successfully updated.
                    if (consentInformation.consentStatus != ConsentStatus.UNKNOWN) {
                        checkInProgress = false
                        return
                    }
                    //not asked consent: simply ask it using the gdpr dialog
                    if (consentInformation.isRequestLocationInEeaOrUnknown) {
                        changeConsent()
                    }
                    checkInProgress = false
                }

                override fun onFailedToUpdateConsentInfo(errorDescription: String?) {
                    checkInProgress = false
                    // User's consent status failed to update.
                }
            })
    }

    /**
     * True when the SDK places the request in the EEA or cannot tell, the same test checkConsent
     * uses before asking.
     */
    fun shouldShowConsentSetting() : Boolean{
        val consentInformation = ConsentInformation.getInstance(activity)
        return consentInformation.isRequestLocationInEeaOrUnknown
    }
}
