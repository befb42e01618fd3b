/*
 * Orders ModelGenericFile items by duration, shortest first; compareValues puts a null before any
 * value.
 */
package com.brideto.app.core

import com.brideto.app.core.models.ModelGenericFile
import java.util.Comparator

class ByDurationAscending : Comparator<ModelGenericFile> {
    override fun compare(opt1: ModelGenericFile, opt2: ModelGenericFile): Int {
        return compareValues(opt1.duration, opt2.duration)
    }
}
