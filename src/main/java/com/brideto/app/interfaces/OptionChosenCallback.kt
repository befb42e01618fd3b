package com.brideto.app.interfaces

/**
 * The built-in playlist options, in the order they are listed.
 */
interface OptionChosenCallback {
    fun onAllClick()

    fun onFavouriteClick()

    fun onRecentlyAddedClick()

    fun onMostPlayedClick()

    fun onNeverPlayedClick()
}
