/*
 * Orders ModelGenericFile items by size, smallest first; compareValues puts a null before any
 * value.
 */
package com.brideto.app.core

import com.brideto.app.core.models.ModelGenericFile
import java.util.Comparator

class BySizeAscending : Comparator<ModelGenericFile> {
    override fun compare(opt1: ModelGenericFile, opt2: ModelGenericFile): Int {
        return compareValues(opt1.size, opt2.size)
    }
}
