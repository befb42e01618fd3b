package com.brideto.app.core.interfaces

import android.view.View

/**
 * Row taps of a list: the whole row, a long press, and the row's more button.
 */
interface ClickListener {
    fun onClick(position: Int, v: View)

    fun onLongClick(position: Int, v: View)

    fun onMoreClick(position: Int, v: View)
}
