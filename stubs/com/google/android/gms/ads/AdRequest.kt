// Stand-in for the Google Mobile Ads SDK's request: it carries the extras that the caller added.
package com.google.android.gms.ads

import android.os.Bundle

class AdRequest private constructor(val networkExtras: Map<Class<*>, Bundle>) {

    class Builder {
        private val networkExtras = mutableMapOf<Class<*>, Bundle>()

        fun addNetworkExtrasBundle(adapterClass: Class<*>, extras: Bundle) =
            apply { networkExtras[adapterClass] = extras }

        fun build() = AdRequest(networkExtras.toMap())
    }
}
