package com.brideto.app.core.interfaces

import com.brideto.app.core.models.ModelGenericFile

/**
 * Follows the multi-select state of a video list.
 */
interface BaseSelectConnectorVideo {
    fun addItem(modelGenericFile: ModelGenericFile)

    fun removeItem(modelGenericFile: ModelGenericFile)

    fun removeAll()

    fun startSelectMode()

    fun endSelectMode()
}
