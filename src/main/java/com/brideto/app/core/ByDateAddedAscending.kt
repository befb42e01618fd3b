/*
 * Orders ModelGenericFile items by dateAdded, oldest first; compareValues puts a null before any
 * value.
 */
package com.brideto.app.core

import com.brideto.app.core.models.ModelGenericFile
import java.util.Comparator

class ByDateAddedAscending : Comparator<ModelGenericFile> {
    override fun compare(opt1: ModelGenericFile, opt2: ModelGenericFile): Int {
        return compareValues(opt1.dateAdded, opt2.dateAdded)
    }
}
