package com.brideto.app.settings

/**
 * Receives the theme code of the tile tapped in [ThemesAdapter].
 */
interface ThemeSelectedListener {
    fun onThemeSelected(theme: Int)
}
