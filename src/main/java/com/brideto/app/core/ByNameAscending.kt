/*
 * Orders ModelGenericFile items by name using natural string order; compareValues puts a null
 * first.
 */
package com.brideto.app.core

import com.brideto.app.core.models.ModelGenericFile
import java.util.Comparator

class ByNameAscending : Comparator<ModelGenericFile> {
    override fun compare(opt1: ModelGenericFile, opt2: ModelGenericFile): Int {
        return compareValues(opt1.name, opt2.name)
    }
}
