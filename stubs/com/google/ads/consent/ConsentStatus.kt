// Stand-in for Google's consent SDK: the player's choice of ads.
package com.google.ads.consent

enum class ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
