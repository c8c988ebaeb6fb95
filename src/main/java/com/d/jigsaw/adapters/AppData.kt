/*
 * Describes one apps-list row by resource ids and action; only bundleId is mutable, defaulting to
 * zero.
 */
package com.d.jigsaw.adapters

data class AppData(
    val iconResId: Int,
    val titleResId: Int,
    val subtitleResId: Int,
    val action: AppAction,
    var bundleId: Int = 0
)
