package com.d.jigsaw

/**
 * The build's settings: this is a release build.
 */
object BuildConfig {
    /**
     * A compile-time constant, so every check of it is inlined where it is written.
     */
    const val DEBUG = false
}
