/*
 * Holds app-wide constants: a tag, the external folder name, and flags that switch each ad kind
 * off in no-ads or debug builds.
 */
package com.d.jigsaw.app

import com.d.jigsaw.BuildConfig

const val TAGG = "BlaBla"
const val EXTERNAL_FOLDER_NAME = "Puzzles"

const val IS_NO_ADS_BUILD = false

// Turning off ads for debugging, testing, etc.
const val BANNER_OFF = IS_NO_ADS_BUILD || BuildConfig.DEBUG || false
const val INTERSTITIAL_OFF = IS_NO_ADS_BUILD || BuildConfig.DEBUG || false
const val REWARDED_OFF = IS_NO_ADS_BUILD || BuildConfig.DEBUG || false
const val NATIVE_OFF = IS_NO_ADS_BUILD || BuildConfig.DEBUG || false
