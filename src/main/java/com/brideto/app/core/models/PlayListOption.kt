package com.brideto.app.core.models

/**
 * A built-in playlist option row, with its name and drawable icon.
 */
class PlayListOption(val name: String, val icon: Int)
