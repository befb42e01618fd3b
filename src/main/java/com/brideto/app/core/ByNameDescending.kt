/*
 * Orders ModelGenericFile items by name in reverse string order, by swapping arguments, so nulls
 * sort last.
 */
package com.brideto.app.core

import com.brideto.app.core.models.ModelGenericFile
import java.util.Comparator

class ByNameDescending : Comparator<ModelGenericFile> {
    override fun compare(opt1: ModelGenericFile, opt2: ModelGenericFile): Int {
        return compareValues(opt2.name, opt1.name)
    }
}
