/*
 * Holds one theme option's label, preview drawable, theme id, selection flag and label color.
 */
package com.brideto.app.settings

data class ModelTheme(
    val themeName: String,
    val themeBackground: Int,
    val themeInt: Int,
    var isSelected: Boolean,
    val overlayColor: Int
)
