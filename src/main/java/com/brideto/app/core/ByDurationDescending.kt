/*
 * Orders ModelGenericFile items by duration, longest first, by swapping compareValues arguments,
 * so nulls sort last.
 */
package com.brideto.app.core

import com.brideto.app.core.models.ModelGenericFile
import java.util.Comparator

class ByDurationDescending : Comparator<ModelGenericFile> {
    override fun compare(opt1: ModelGenericFile, opt2: ModelGenericFile): Int {
        return compareValues(opt2.duration, opt1.duration)
    }
}
