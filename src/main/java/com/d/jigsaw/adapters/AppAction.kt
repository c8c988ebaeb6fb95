/*
 * Enumerates the actions a row in the apps list can carry.
 */
package com.d.jigsaw.adapters

enum class AppAction {
    Puzzles,
    OpenAppInGp,
    Rate,
    MoreApps
}
