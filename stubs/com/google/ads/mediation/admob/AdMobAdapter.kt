// Stand-in for the Google Mobile Ads SDK's AdMob adapter, the key of AdMob's request extras.
package com.google.ads.mediation.admob

class AdMobAdapter
