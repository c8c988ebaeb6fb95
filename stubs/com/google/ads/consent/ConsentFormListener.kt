// Stand-in for Google's consent SDK: the consent form's events.
package com.google.ads.consent

abstract class ConsentFormListener {
    open fun onConsentFormLoaded() = Unit
    open fun onConsentFormOpened() = Unit
    open fun onConsentFormClosed(consentStatus: ConsentStatus, userPrefersAdFree: Boolean?) = Unit
    open fun onConsentFormError(errorDescription: String?) = Unit
}
