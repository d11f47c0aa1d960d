/*
 * Route strings that AppNav uses both to register and to navigate to destinations.
 */
package com.lannenex.verify.ui.navigation

object Routes {
    const val HOME = "home"
    const val REQUESTER = "requester"
    const val READER = "reader"
    const val SETTINGS = "settings"
}
